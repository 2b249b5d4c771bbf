/*
 * Stores one user's saved report search as a transactional persistent object: a description
 * document, the owning user's OID, a booking day range, a list of valuation level OIDs, a search
 * text and a search value. The hand-written methods fetch Transaction.current() and read or write
 * numbered slots through the change manager, never the backing fields directly. The generated _ln_
 * methods map those slot numbers onto the fields. Data comes in from a MyReportData copy or an XML
 * element and goes out through getXMLElement or makeSerializable. Missing values are kept as
 * sentinels and are turned into DateInterval.NIL or null by the getters.
 */
package com.calnolio.summa.database.model.businessevent.report;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.shared.container.MyReportData;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;
import com.calnolio.user.database.report.UserReportData;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.point.Date;
import ln.base_encode.Encodings;
import ln.base_log.Logger;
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

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of a MyReportData object for persistence.
 *
 */
@Persistent
public class PersistentMyReportData extends DefaultPersistentObject implements UserReportData, MediaDocumentProvider, DefaultObjectGraphMember {

	/**
	 * Stored in the search value slot when no value is set, so getSearchValue reports a stored
	 * Long.MIN_VALUE as null and that number can't be kept as a real value.
	 */
	static private long NIL_VALUE = Long.MIN_VALUE;						// No value.

	/**
	 * A comment to this search
	 */
	private PersistentMediaDocument description;

	/**
	 * The user who contributed this search
	 */
	private long userOID;

	/**
	 * The first day to search for (booking day).
	 */
	private Date firstBookingDay;

	/**
	 * The last day to search for (booking day).
	 */
	private Date lastBookingDay;

	/**
	 * A list of OIDs of the valuation levels associated with this search
	 */
	private PersistentList<Long> valuationLevelOIDs;

	/**
	 * Search term to be used for user-defined search functions
	 */
	private String searchText;

	/**
	 * Search value to be used for user-defined search functions
	 */
	private long searchValue;

	/**
	 * Slot numbers used by getField and setField; each must match the case of the same number in
	 * the generated switches, and FIELD_COUNT equals the literal 7 returned by _ln_getFieldCount.
	 */
	static private int DESCRIPTION_INDEX = 0;
	static private int USER_OID_INDEX = 1;
	static private int FIRST_BOOKING_DAY_INDEX = 2;
	static private int LAST_BOOKING_DAY_INDEX = 3;
	static private int VALUATION_LEVEL_OIDS_INDEX = 4;
	static private int SEARCH_TEXT_INDEX = 5;
	static private int SEARCH_VALUE_INDEX = 6;
	static private int FIELD_COUNT = 7;

		/** Creates the object from its XML representation */
		public PersistentMyReportData(LNElement element) {
			super();
			// Defaults are seeded before readFromXML because it adds text to the existing
			// description document and clears the existing OID list; user OID and search text are
			// left for the XML to fill.
			Transaction txn = Transaction.current();
			setField(new PersistentMediaDocument(), DESCRIPTION_INDEX, txn);
			setField(Date.NIL, FIRST_BOOKING_DAY_INDEX, txn);
			setField(Date.NIL, LAST_BOOKING_DAY_INDEX, txn);
			setField(new PersistentArrayList(), VALUATION_LEVEL_OIDS_INDEX, txn);
			setField(NIL_VALUE, SEARCH_VALUE_INDEX, txn);
			this.readFromXML(element);
		}

		/**
		 * Constructs a new PersistentMyReportData object from the given MyReportData
		 * object.
		 *
		 * @param data the MyReportData object to copy.
		 */
		public PersistentMyReportData(MyReportData data) {
			super();
			// Seeds the same defaults as the XML constructor, then overwrites them from the given
			// MyReportData.
			Transaction txn = Transaction.current();
			setField(new PersistentMediaDocument(), DESCRIPTION_INDEX, txn);
			setField(Date.NIL, FIRST_BOOKING_DAY_INDEX, txn);
			setField(Date.NIL, LAST_BOOKING_DAY_INDEX, txn);
			setField(new PersistentArrayList(), VALUATION_LEVEL_OIDS_INDEX, txn);
			setField(NIL_VALUE, SEARCH_VALUE_INDEX, txn);
			// The user OID must be stored first, because the next statement reads it back from the
			// slot to attribute the description update.
			setField(data.getUserOID(), USER_OID_INDEX, txn);
			((PersistentMediaDocument) getField(DESCRIPTION_INDEX, txn)).updateBy(
					data.getDescription(), ((long) getField(USER_OID_INDEX, txn)));
			setField(data.getSearchText(), SEARCH_TEXT_INDEX, txn);
			// A null search value becomes the NIL_VALUE sentinel.
			setField(data.getSearchValue() == null ? NIL_VALUE : data.getSearchValue(), SEARCH_VALUE_INDEX, txn);
			// Calls isNIL() on the range, so the source's booking range must not be null.
			setBookingRange(data.getBookingRange());
			// Keeps only each node's object ID, not the node itself.
			setValuationLevelNodes(data.getValuationLevels());
		}

	/**
	 * Returns a media document for the description
	 */
	@Override
	public MediaDocument getMediaDocument() {
            Transaction txn = Transaction.current();
		// Converts the stored persistent document into a MediaDocument each time it is called.
		return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) getField(DESCRIPTION_INDEX, txn));
	}

	/**
	 * Returns the searchText
	 */
	public String getSearchText() {
                Transaction txn = Transaction.current();
		return (String) getField(SEARCH_TEXT_INDEX, txn);
	}

	/**
	 * @param userOID the userOID to set
	 */
	public void setUserOID(long userOID) {
                Transaction txn = Transaction.current();
		// Allowed only before the model is initialized; afterwards it throws.
		if (ModelRoot.isModelInitialized()) {
			throw new IllegalStateException("snh: only allowed on database-import!");
		}
		// After the new OID is stored, the current description is converted back to a
		// MediaDocument and reapplied under the new user.
		setField(userOID, USER_OID_INDEX, txn);
		((PersistentMediaDocument) getField(DESCRIPTION_INDEX, txn)).updateBy(
				PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) getField(DESCRIPTION_INDEX, txn)), userOID);
	}

	/**
	 * Deletes the description
	 */
	public void deleteDescription() {
                Transaction txn = Transaction.current();
		// Passes the stored document to PersistentMediaDocument.delete; the slot still refers to
		// the same object afterwards.
		PersistentMediaDocument.delete((PersistentMediaDocument) getField(DESCRIPTION_INDEX, txn));
	}

	/**
	 * Sets the searchText
	 */
	public void setSearchText(String oSearchText) {
                Transaction txn = Transaction.current();
		setField(oSearchText, SEARCH_TEXT_INDEX, txn);
	}

	/**
	 * Returns the searchValue
	 */
	public Long getSearchValue() {
                Transaction txn = Transaction.current();
		// The slot is read twice, once for the sentinel check and once for the result; for example
		// a stored 42 returns 42, a stored NIL_VALUE returns null.
		if ((long) getField(SEARCH_VALUE_INDEX, txn) == NIL_VALUE) {
			return null;
		} else {
			return (long) getField(SEARCH_VALUE_INDEX, txn);
		}
	}

	/**
	 * Sets the searchValue
	 */
	public void setSearchValue(Long val) {
                Transaction txn = Transaction.current();
		// Null is stored as the sentinel, so setSearchValue(null) followed by getSearchValue()
		// gives null again.
		if (val == null) {
			setField(NIL_VALUE, SEARCH_VALUE_INDEX, txn);
		} else {
			setField((long) val, SEARCH_VALUE_INDEX, txn);
		}
	}

	/**
	 * Sets the booking range
	 */
	public void setBookingRange(DateInterval range) {
                Transaction txn = Transaction.current();
		// A NIL interval sets both days to Date.NIL; otherwise its start and end are cast to Date.
		if (range.isNIL()) {
			setField(Date.NIL, FIRST_BOOKING_DAY_INDEX, txn);
			setField(Date.NIL, LAST_BOOKING_DAY_INDEX, txn);
		} else {
			setField((Date) range.getStart(), FIRST_BOOKING_DAY_INDEX, txn);
			setField((Date) range.getEnd(), LAST_BOOKING_DAY_INDEX, txn);
		}
	}

	/**
	 * Returns the booking range or DateInterval.NIL if no bounds are set
	 */
	@NotNull
        @Override
	public DateInterval getBookingRange() {
            Transaction txn = Transaction.current();
		// If either day is NIL the whole range is reported as NIL, even when the other day is set.
		if (((Date) this.getField(FIRST_BOOKING_DAY_INDEX, txn)).isNIL() || ((Date) this.getField(LAST_BOOKING_DAY_INDEX, txn)).isNIL()) {
			return DateInterval.NIL;
		} else {
			return DateInterval.valueOf((Date) this.getField(FIRST_BOOKING_DAY_INDEX, txn),
					(Date) this.getField(LAST_BOOKING_DAY_INDEX, txn));
		}
	}

        @Override
        public List<Long> getValuationLevelOIDs() {
            Transaction txn = Transaction.current();
		// Returns the stored list wrapped by CollectionUtil; changes are meant to go through
		// setValuationLevelOIDs.
		return CollectionUtil.unmodifiableList((PersistentList) this.getField(VALUATION_LEVEL_OIDS_INDEX, txn));
	}

        @Override
        public void setValuationLevelOIDs(List<Long> valuationLevelOIDs) {
            // Clears the stored list and refills it in place, so the slot keeps the same
            // PersistentList object.
            Transaction txn = Transaction.current();
		((PersistentList) this.getField(VALUATION_LEVEL_OIDS_INDEX, txn)).clear();
		((PersistentList) this.getField(VALUATION_LEVEL_OIDS_INDEX, txn)).addAll(valuationLevelOIDs);
	}

	@Override
	public LNElement getXMLElement(String tag) {
            Transaction txn = Transaction.current();
		LNElement elem = new LNElement(tag);
		// The booking interval is always written, even when it is NIL; searchText and searchValue
		// appear only when set.
		elem.setAttribute("bookingInterval", Encodings.encodeToXML(this.getBookingRange()));
		if (this.getSearchText() != null) {
			elem.setAttribute("searchText", XMLUtil.toString(this.getSearchText()));
		}
		if (this.getSearchValue() != null) {
			elem.setAttribute("searchValue", XMLUtil.toString(this.getSearchValue().longValue()));
		}
		PersistentMediaDocument.fillXMLElement(elem, (PersistentMediaDocument) this.getField(DESCRIPTION_INDEX, txn), "description");
		// Each OID becomes a ValuationLevel child with an oid attribute, which readFromXML reads
		// back in the same order.
		for (Long oid : (PersistentList<Long>) this.getField(VALUATION_LEVEL_OIDS_INDEX, txn)) {
			LNElement vlElem = new LNElement("ValuationLevel");
			vlElem.setAttribute("oid", XMLUtil.toString(oid.longValue()));
			elem.addChild(vlElem);
		}
		elem.setAttribute("userOID", XMLUtil.toString((long) this.getField(USER_OID_INDEX, txn)));
		return elem;
	}

	/**
	 * Returns an instance of MyReportData that contains data copies instead of links to IMDB
	 *
	 * @return the content of this searchContext.
	 */
	public MyReportData makeSerializable() {
            Transaction txn = Transaction.current();
		// Resolves the stored valuation level OIDs into views; the other values are read through
		// the getters.
		return new MyReportData(this.getMediaDocument(), this.getBookingRange(), this.getValuationLevelViews(),
				this.getSearchText(), this.getSearchValue(), (long) this.getField(USER_OID_INDEX, txn));
	}

	private void setValuationLevelNodes(List valuationNodes) {
            Transaction txn = Transaction.current();
		((PersistentList) this.getField(VALUATION_LEVEL_OIDS_INDEX, txn)).clear();
		// The raw list is cast element by element, so an element that is not a
		// ValuationLevelTreeDataNode raises ClassCastException.
		for (ValuationLevelTreeDataNode valuationLevelNode : (List<ValuationLevelTreeDataNode>) valuationNodes) {
			((PersistentList) this.getField(VALUATION_LEVEL_OIDS_INDEX, txn)).add(Long.valueOf(valuationLevelNode.getObjectID()));
		}
	}

	private List<IdentifiableView> getValuationLevelViews() {
            Transaction txn = Transaction.current();
		// Sized for every OID, but an OID that can't be resolved is logged as fatal and skipped,
		// so the result can be shorter than the stored list.
		List result = new ArrayList(((PersistentList) this.getField(VALUATION_LEVEL_OIDS_INDEX, txn)).size());
		for (Long oid : (PersistentList<Long>) this.getField(VALUATION_LEVEL_OIDS_INDEX, txn)) {
			try {
				result.add(IdentifiableManager.current().getIdentifiable(oid.longValue()).createIdentifiableView());
			} catch (IdentifiableNotFoundException ex) {
				Logger.fatal(ex);
			}
		}
		return result;
	}

	private void readFromXML(LNElement xmlElement) {
            Transaction txn = Transaction.current();
		// The legacy dayRange attribute wins when present; otherwise bookingInterval is decoded,
		// using the given default string when that attribute is missing.
		if (XMLUtil.containsAttribute(xmlElement, "dayRange")) {
			this.setBookingRange(LisaTimeLegacyUtil.decodeDayRangeToDateInterval(XMLUtil.getString(xmlElement, "dayRange")));
		} else {
			this.setBookingRange((DateInterval) Encodings.decodeFromXML(XMLUtil.getString(xmlElement, "bookingInterval", "112:")));
		}
		String searchText = XMLUtil.getString(xmlElement, "searchText");
		// A missing or empty searchText leaves the slot as it was (null in the XML constructor).
		if (searchText != null && searchText.length() > 0) {
			this.setSearchText(searchText);
		}
		// A missing or empty searchValue keeps the NIL_VALUE sentinel seeded by the constructor.
		if (xmlElement.getValue("searchValue") != null && xmlElement.getValue("searchValue").length() > 0) {
			this.setSearchValue(XMLUtil.getLong(xmlElement, "searchValue"));
		}
		// The user OID is read before the description because both description paths below need
		// it.
		this.setField(XMLUtil.getLong(xmlElement, "userOID"), USER_OID_INDEX, txn);

		PersistentMediaDocument doc = PersistentMediaDocument.fromXMLElement(xmlElement, "description", null,
				(long) this.getField(USER_OID_INDEX, txn));
		// When no structured description is found, the plain description attribute is added as
		// text to the empty document seeded in the constructor.
		if (doc != null) {
			this.setField(doc, DESCRIPTION_INDEX, txn);
		} else {
			PersistentMediaDocument.addText((PersistentMediaDocument) this.getField(DESCRIPTION_INDEX, txn),
					XMLUtil.getString(xmlElement, "description"),
					(Long) this.getField(USER_OID_INDEX, txn));
		}
		// Child OIDs are collected first, then replace the stored list in one call.
		List<Long> l = new ArrayList();
		for (LNElement child : (List<LNElement>) (List) xmlElement.getChildren("ValuationLevel")) {
			l.add(XMLUtil.getLong(child, "oid"));
		}
		this.setValuationLevelOIDs(l);
	}

	// ------- GENERATED CODE ---------

	@Override
	public int _ln_getFieldCount() {
		// Must equal FIELD_COUNT and the number of cases in the switches below.
		return 7;
	}

	@Override
	public Object _ln_getFieldValue(int fieldIndex) {
		try {
			// Case numbers follow the same order as the *_INDEX constants.
			switch (fieldIndex) {
				case 0: return description;
				case 1: return userOID;
				case 2: return firstBookingDay;
				case 3: return lastBookingDay;
				case 4: return valuationLevelOIDs;
				case 5: return searchText;
				case 6: return searchValue;
				default: break;
			}
		} catch (IllegalStateException ex) {
			// wrapException returns its argument unchanged, so the same exception is rethrown.
			throw wrapException(ex);
		}
		// Reached only for an index outside 0 to 6.
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	@Override
	public void _ln_setFieldValue(int fieldIndex, Object value) {
		try {
			switch (fieldIndex) {
				case 0: description = (PersistentMediaDocument) value; return;
				// Both long casts unbox, so value must be a non-null Long or the cast fails.
				case 1: userOID = (long) value; return;
				case 2: firstBookingDay = (Date) value; return;
				case 3: lastBookingDay = (Date) value; return;
				case 4: valuationLevelOIDs = (PersistentList<Long>) value; return;
				case 5: searchText = (String) value; return;
				case 6: searchValue = (long) value; return;
				default: break;
			}
		} catch (IllegalStateException ex) {
			throw wrapException(ex);
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	@Override
	public String _ln_getFieldName(int fieldIndex) {
		try {
			switch (fieldIndex) {
				case 0: return "description";
				case 1: return "userOID";
				case 2: return "firstBookingDay";
				case 3: return "lastBookingDay";
				case 4: return "valuationLevelOIDs";
				case 5: return "searchText";
				case 6: return "searchValue";
				default: break;
			}
		} catch (IllegalStateException ex) {
			throw wrapException(ex);
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	@Override
	public boolean _ln_isSwappedField(int fieldIndex) {
		// All seven fields report false, so none of them is stored as swap data.
		try {
			switch (fieldIndex) {
				case 0: return false;
				case 1: return false;
				case 2: return false;
				case 3: return false;
				case 4: return false;
				case 5: return false;
				case 6: return false;
				default: break;
			}
		} catch (IllegalStateException ex) {
			throw wrapException(ex);
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	private Object getField(int index, Transaction txn) {
		// Slot numbers are used as given; the offset is zero.
		return this._ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
	}

	private void setField(Object value, int index, Transaction txn) {
		this._ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
	}

	private Object readSwapField(int index, Transaction txn) {
		// Swap data slots are numbered after the superclass's fields by adding its field count.
		return txn.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction txn) {
		txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	// ------- ENDGENERATED CODE ---------

	/** Common Log Constructor */
	public PersistentMyReportData(LogConstructorElement element) {
		// Restores state through the superclass only; none of the defaults seeded by the other
		// constructors are applied here.
		super(element);
	}
	/** Common Instance Constructor */
	public PersistentMyReportData(InstanceConstructorElement element) {
		super(element);
	}

	private static IllegalStateException wrapException(IllegalStateException cause) {
		// Returns the cause itself, unchanged.
		return cause;
	}

}
