/*
 * Keeps a persistent record of the business events produced by the most recent run, together with
 * when and by whom that run happened, and renders them as a table report. Values are read and
 * written by index (0 timestamp, 1 user, 2 entry list) through the current transaction's change
 * manager. The _ln_ methods map those same indices onto the Java fields for the persistence layer.
 * A run is expected to call update() first, which empties the list and stamps time and user, then
 * addEntry() once per produced event. XML export and import carry only the timestamp and user.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.UTC;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Entry handler keeps the entries created by the last update, together with
 * the time and the user of that update.
 */
@Persistent
public class EntryHandler extends DefaultPersistentObject implements
		DefaultObjectGraphMember {
	/**
	 * Epoch milliseconds of the last run, stored as a boxed Long under index 0; code reads it
	 * through readField, not directly.
	 */
	private long lastUpdate;
	private String lastUpdateUser;
	/**
	 * Also used directly by addEntry, update and the report loop, so the list object itself is
	 * shared; only its reference goes through index 2.
	 */
	private PersistentList<DefaultBusinessEvent> entries;
	
	/**
	 * These indices must agree with the case numbers in _ln_getFieldValue, _ln_setFieldValue,
	 * _ln_getFieldName and _ln_isSwappedField; FIELD_COUNT is what _ln_getFieldCount reports.
	 */
	private static int LAST_UPDATE_INDEX = 0;
	private static int LAST_UPDATE_USER_INDEX = 1;
	private static int ENTRIES_INDEX = 2;
	private static int FIELD_COUNT = 3;
	
	/**
	 * Starts with an empty list, timestamp 0 and a null user; the null user keeps hasEntries false
	 * until update() has run.
	 */
	public EntryHandler() {
		super();
		
		final Transaction txn = Transaction.current();
		
		entries = new PersistentArrayList<DefaultBusinessEvent>();
		writeField(entries, ENTRIES_INDEX, txn);
		writeField(0l, LAST_UPDATE_INDEX, txn);
		writeField(null, LAST_UPDATE_USER_INDEX, txn);
	}
	
	/**
	 * XML holds no entries, so a fresh empty list is created here before the timestamp and user
	 * are loaded.
	 */
	public EntryHandler(LNElement xmlData) {
		entries = new PersistentArrayList<DefaultBusinessEvent>();
		writeField(entries, ENTRIES_INDEX, Transaction.current());
		
		loadFromXml(xmlData);
	}
	
	/**
	 * Gets the date and time of the last update
	 * @return last update timestamp
	 */
	public DateTime getLastUpdate() {
		final Transaction txn = Transaction.current();
		
		return TimeUtil.legacyLongToUTC((Long) readField(LAST_UPDATE_INDEX, txn)).toLocalDateTime();
	}
	
	/**
	 * Updates the entry handler object, as
	 * - lastUpdate
	 * - user that executed the last update
	 * 
	 */
	public void update() {	  
		final Transaction txn = Transaction.current();
		
		// Cleared before stamping so events from the previous run never appear under the new run's
		// time and user.
		entries.clear();
		// update the timestamp of the last run
		writeField(UTC.now().toEpochMillis(), LAST_UPDATE_INDEX, txn);
		
		// get the current user
		String user = SessionManager.currentSession().getSessionUser().getName();
		// This name becomes the %2 in the report headline and is the value hasEntries checks for
		// null.
		writeField(user, LAST_UPDATE_USER_INDEX, txn);
	}
	
	public void addEntry(DefaultBusinessEvent entry) {
		this.entries.add(entry);
	}
	
	/**
	 * True only when both a user has been recorded and the list is non-empty; a handler loaded
	 * from XML with a user but no entries still answers false.
	 */
	public boolean hasEntries() {
		final Transaction txn = Transaction.current();
		
		if (((String) readField(LAST_UPDATE_USER_INDEX, txn)) == null) {
			return false;
		}
		
		if (entries.isEmpty()) {
			return false;
		}
		
		return true;
	}
	
	public SimpleTableReport createEntryReport() {
		final Transaction txn = Transaction.current();
		
		// Returns the shared EMPTY report rather than building a new one.
		if (!hasEntries()) {
			return SimpleTableReport.EMPTY;
		}
		
		SimpleTableReport report = new SimpleTableReport();
		
		report.setHeadLine(UIText.textDE(
			"Bei der letzten Ausführung am %1 von %2 wurden die folgenden Belege erzeugt:")
				.param("%1", getLastUpdate())
				.param("%2", Text.valueOf((String) readField(LAST_UPDATE_USER_INDEX, txn))).build());
		
		// Six columns; each row below adds its values in the same order: financial area, time
		// level, month range, currency, valuation level, event.
		report.addFixedLeftColumn(AccountingAreaElementMetaData.ACCOUNTING_AREA.getLabelName());
		report.addFixedLeftColumn(UIText.DE("Datenebene"));
		report.addFixedLeftColumn(UIText.DE("Zeitraum"));
		report.addFixedLeftColumn(UIText.DE("Währung"));
		report.addFixedLeftColumn(UIText.DE("Bewertungsebene"));
		report.addFixedLeftColumn(UIText.DE("Beleg"));
		
		// Views are cached by object ID so events sharing an area or time level reuse one view;
		// ten entries in one area build the view once and reuse it nine times.
		Map<Object, IdentifiableView> finAreaViews = new HashMap<Object, IdentifiableView>();
		Map<Object, IdentifiableView> timeLevelViews = new HashMap<Object, IdentifiableView>();
		SimpleTableReport.Row row;
		IdentifiableView view;
		
		for (DefaultBusinessEvent entry : entries) {
			row = report.addRow();
			
			final FinancialArea finArea = entry.getFinancialArea();

			view = finAreaViews.get(finArea.getObjectID());
			
			if (view == null) {
				// Requires the financial area to be a ConsolidatableElement; any other
				// implementation fails here with a ClassCastException.
				final TreeDataNode finAreaView = ((ConsolidatableElement) finArea)
						.createLightIdentifiableView();
				row.addValue(finAreaView);
				finAreaViews.put(finArea.getObjectID(), finAreaView);
			} else {
				row.addValue(view);
			}

			final TimeLevel tl = entry.getTimeLevel();
			
			view = timeLevelViews.get(tl.getObjectID());
			
			if (view == null) {
				final TreeDataNode tlView = tl.createIdentifiableView();
				row.addValue(tlView);
				timeLevelViews.put(tl.getObjectID(), tlView);
			} else {
				row.addValue(view);
			}
			
			final MonthRange complete = entry.calculateCompleteJoinedMonthRange();
														
			// A null month range is written as an empty string so the following values stay in
			// their columns.
			row.addValue(complete == null ? "" : complete);
			row.addValue(entry.getTransactionCurrency().createIdentifiableView());

			row.addValue(entry.getValuationLevelDelta().createIdentifiableView());
			
			String tempURL;
			
			try {
				tempURL = entry.createNavigationPoint().getInternalURL().toString();
			}
			catch (NavigationException nex) {
				// When no navigation point can be built the event is still listed, with a null URL
				// and a false flag passed alongside it.
				tempURL = null;
			}
			row.addValue(entry.createIdentifiableView(), Symbol.NIL, tempURL, tempURL != null);
		}
		
		return report;
	}
		
	public LNElement getLNXMLElement(String elementName) {
		final Transaction txn = Transaction.current();
		
		final LNElement e = new LNElement(elementName);
		
		// Only timestamp and user are written; a handler rebuilt from this element through the XML
		// constructor has no entries.
		e.setAttribute("lastUpdate", XMLUtil.toString(((Long) readField(LAST_UPDATE_INDEX, txn)).longValue()));
		e.setAttribute("lastUpdateUser", XMLUtil.toString((String) readField(LAST_UPDATE_USER_INDEX, txn)));
		
		return e;
	}
	
	public void setLastUpdate(long lastUpdate) {
		final Transaction txn = Transaction.current();
		
		writeField(lastUpdate, LAST_UPDATE_INDEX, txn);
	}
	
	public void setLastUpdateUser(String lastUpdateUser) {
		final Transaction txn = Transaction.current();
		
		writeField(lastUpdateUser, LAST_UPDATE_USER_INDEX, txn);
	}
	
	private void loadFromXml(LNElement xmlData) {
		final Transaction txn = Transaction.current();
		
		writeField(XMLUtil.getLong(xmlData, "lastUpdate"), LAST_UPDATE_INDEX, txn);
		// A missing attribute leaves the user null, which makes hasEntries false.
		writeField(XMLUtil.getStringOrNull(xmlData, "lastUpdateUser"), LAST_UPDATE_USER_INDEX, txn);
	}

	/**
	 * Called by the persistence layer with the same indices readField and writeField use; an
	 * unknown index is an IllegalStateException.
	 */
	public Object _ln_getFieldValue(int fieldID) {
		switch (fieldID) {
		case 0:
			{
				return lastUpdate;
			}
		case 1:
			{
				return lastUpdateUser;
			}
		case 2:
			{
				return entries;
			}
		default:
			throw new IllegalStateException("wrong index: " + fieldID);
		}

	}

	public void _ln_setFieldValue(int fieldID, Object value) {
		switch (fieldID) {
		case 0:
			{
				lastUpdate = (Long) value;
				return;
			}
		case 1:
			{
				lastUpdateUser = (String) value;
				return;
			}
		case 2:
			{
				// Unchecked cast; a value of another type fails later when the list is used.
				entries = (PersistentList<DefaultBusinessEvent>) value;
				return;
			}
		default:
			throw new IllegalStateException("wrong index: " + fieldID);
		}

	}

	@Override
	public int _ln_getFieldCount() {
		return FIELD_COUNT;
	}

	public String _ln_getFieldName(int fieldID) {
		switch (fieldID) {
		case 0:
			{
				return "lastUpdate";
			}
		case 1:
			{
				return "lastUpdateUser";
			}
		case 2:
			{
				return "entries";
			}
		default:
			throw new IllegalStateException("wrong index: " + fieldID);
		}

	}

	/**
	 * Every field is stored through the change manager, none as swap data.
	 */
	public boolean _ln_isSwappedField(int fieldID) {
		switch (fieldID) {
		case 0:
			{
				return false;
			}
		case 1:
			{
				return false;
			}
		case 2:
			{
				return false;
			}
		default:
			throw new IllegalStateException("wrong index: " + fieldID);
		}

	}

	/**
	 * Goes through the transaction's change manager, so the value returned is the one visible in
	 * that transaction.
	 */
	private Object readField(int i, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, i + 0, txn);
	}

	private void writeField(Object value, int i, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, i + 0, value, txn);
	}

	/**
	 * Swap slots are offset past the superclass's field count, unlike readField and writeField,
	 * which use index plus 0.
	 */
	private Object readSwapField(int i, Transaction txn) {
		return txn.readSwapData(this, i + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int i, Transaction txn) {
		txn.writeSwapData(this, i + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Hands the element to the superclass and, unlike the other constructors, creates no entry
	 * list or default values itself.
	 */
	public EntryHandler(LogConstructorElement element) {
		super(element);
	}

	public EntryHandler(InstanceConstructorElement element) {
		super(element);
	}

}
