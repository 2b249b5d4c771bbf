/*
 * Holds the settings of the transaction type status report: a month range stored as a string, a
 * consolidation circle, a valuation level and a time level. Every read and write goes through
 * getField/setField, which route to the current transaction's change manager. Values are seeded
 * from the actual time level or loaded from XML, where references are resolved later by import
 * finalizers. fillPanelData and doSetPanelData exchange them with a panel map, and getLNXMLElement
 * writes them back to XML. Listener registration lets subjectKilled clear or reset a reference
 * when its object is deleted.
 */
package com.calnolio.summa.database.model.report.transactionType;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;
import com.calnolio.sarah.database.report.AbstractReportConfig;
import com.calnolio.sarah.database.report.ReportConfig;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.server.report.ReportBuilder;
import com.calnolio.sarah.server.report.ReportExecutor;
import com.calnolio.sarah.shared.container.report.ReportMetaInfo;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.sarah.shared.misc.NodePermissionContainer;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;

import java.util.Map;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class TransactionTypeStatusReportConfig extends AbstractReportConfig implements PersistentListener, DefaultObjectGraphMember {
	/**
	 * Client section class names handed out by getDPSectionJavaClassNames.
	 */
	private static String[] dpSectionClassNames	= {"com.calnolio.summa.client.sections.report.TransactionTypeStatusReportDPSection"};


	/**
	 * Month range kept in its persistent string form; getMonthRange parses it back with
	 * PeriodFactory on each call.
	 */
	private String persistentMonthRange;
	private ConsolidationCircle consolidationCircle;
	private ValuationLevel valuationLevel;
	private TimeLevel timeLevel;

	/* field indices, offset by one for the persistent field access */
	private static int monthRangeIndex		= 0;
	private static int circleIndex			= 1;
	private static int valuationLevelIndex	= 2;
	private static int timeLevelIndex		= 3;
	private static int extraIndex			= 4;
	/**
	 * Creates a config for the given node, using the month range and time level of the actual time level.
	 * 
	 * @param node ReportNode
	 */
	public TransactionTypeStatusReportConfig(ReportNode node) {
		super(node);
		Transaction txn = Transaction.current();
		// The default month range is the actual time level's usable range, converted to its
		// persistent string before storing.
		setField(SummaRoot.current().getTimeLevelModel().getActualTimeLevel().getUsableMonthRange().makePersistent(), monthRangeIndex,txn);
		setTimeLevel(SummaRoot.current().getTimeLevelModel().getActualTimeLevel());
	}
	public TransactionTypeStatusReportConfig(LNElement element, ReportNode node) {
		super(node);
		// Only the month range is set at once; the circle, valuation level and time level stay
		// unset until the queued import finalizers run.
		loadFromElement(element);
	}
	public NodePermissionContainer getNodePermissionContainer() {
		return new NodePermissionContainer(true, true, false, NodePermissionContainer.NeededFinancialAreaReadAccess.NONE);
	}
	public ReportBuilder createReportBuilder(ReportExecutor executor) {
		return new TransactionTypeStatusReportBuilder(getNodeOID());
	}
	public void fillPanelData(@SuppressWarnings("rawtypes") Map panel) {
		Transaction txn = Transaction.current();
		// A missing circle or valuation level is put into the map as null, and
		// circleHasConsolidationBen falls back to false.
		panel.put("circle", getConsolidationCircle() == null ? null : getConsolidationCircle().createIdentifiableView());
		panel.put("circleHasConsolidationBen", getConsolidationCircle() == null ? false : getConsolidationCircle().hasConsolidationAccountingArea());
		panel.put("monthrange",getMonthRange());
		panel.put("valuationlevel",getValuationLevel() == null ? null : getValuationLevel().createIdentifiableView());
		// The time level is dereferenced without a null check, unlike the two entries above.
		panel.put("timelevel",getTimeLevel().createIdentifiableView());
				
	}
	@SuppressWarnings("rawtypes")
	protected void doSetPanelData(Map panel) {
		Transaction txn = Transaction.current();
		setConsolidationCircle((ConsolidationCircle) panel.get("circle"));
		// Expects a non-null MonthRange under "monthrange"; null makes the makePersistent call
		// throw.
		setField(((MonthRange) (panel.get("monthrange"))).makePersistent(), monthRangeIndex,txn);
		setValuationLevel((ValuationLevel) panel.get("valuationlevel"));
		setTimeLevel((TimeLevel) panel.get("timelevel"));
	}
	public DPSectionJavaClassNameInfo getDPSectionJavaClassNames(){
		return DPSectionJavaClassNameInfo.create(true, dpSectionClassNames);
	}
	
	public ReportConfig createCopy(ReportNode node)	{
		Transaction txn = Transaction.current();
		// The new config's constructor first fills in the actual-time-level defaults; the lines
		// below overwrite them with this config's values.
		TransactionTypeStatusReportConfig newConfig = new TransactionTypeStatusReportConfig(node);
		newConfig.setConsolidationCircle((ConsolidationCircle) getField(circleIndex,txn));
		// Copies the raw month range string, so no parse and re-persist round trip happens.
		newConfig.setField((String) getField(monthRangeIndex,txn),monthRangeIndex,txn);
		newConfig.setValuationLevel(getValuationLevel());
		newConfig.setTimeLevel(getTimeLevel());
		return newConfig;
	}
	public int getReportMetaInfoID() {
		return ReportMetaInfo.TransactionTypeStatusReport.getID();
	}
	/**
	 * Registers this config with each referenced object so that deleting one of them reaches
	 * subjectKilled.
	 */
	public void register(ListenerRegistrationHelper helper) {
		Transaction txn = Transaction.current();
		helper.register((ConsolidationCircle)getField(circleIndex,txn));
		helper.register((ValuationLevel)getField(valuationLevelIndex,txn));
		helper.register((TimeLevel)getField(timeLevelIndex,txn));
	}
	public void subjectKilled(PersistentListenerSubject killedSubject) {
		Transaction txn = Transaction.current();
		// A deleted circle or valuation level is cleared to null, but a deleted time level is
		// replaced by the actual time level.
		if (killedSubject instanceof ConsolidationCircle)
			setField(null, circleIndex,txn);
		else if (killedSubject instanceof ValuationLevel)
			setField(null,valuationLevelIndex,txn);
		else if (killedSubject instanceof TimeLevel) {
			setField(SummaRoot.current().getTimeLevelModel().getActualTimeLevel(),timeLevelIndex,txn);
		}	
		// Runs after every kill notice, whichever branch matched or if none did.
		scheduleModelEditEvent();
	}

	/*
	 * getters und setters
	 */
	ConsolidationCircle getConsolidationCircle() {
		Transaction txn = Transaction.current();
		return (ConsolidationCircle)getField(circleIndex,txn);
	}
	MonthRange getMonthRange() {
		Transaction txn = Transaction.current();
		// A null stored string gives null; otherwise the string is parsed into a new MonthRange
		// each time.
		return getField(monthRangeIndex,txn) == null ? null : (MonthRange) PeriodFactory.createPeriod((String)getField(monthRangeIndex,txn));	
		}
	ValuationLevel getValuationLevel(){
		Transaction txn = Transaction.current();
		return (ValuationLevel)getField(valuationLevelIndex,txn);
	}
	TimeLevel getTimeLevel(){
		Transaction txn = Transaction.current();
		return (TimeLevel)getField(timeLevelIndex,txn);
	}
	private void setTimeLevel(TimeLevel timeLevel){
		Transaction txn = Transaction.current();
		setField(timeLevel,timeLevelIndex,txn);
		// Each reference setter calls fireListenerModified after writing; direct setField writes,
		// such as the month range or those in subjectKilled, do not.
		fireListenerModified();
	}
	private void setValuationLevel(ValuationLevel valuationLevel){
		Transaction txn = Transaction.current();
		setField(valuationLevel,valuationLevelIndex,txn);
		fireListenerModified();
	}
	private void setConsolidationCircle(ConsolidationCircle consolidationCircle){
		Transaction txn = Transaction.current();
		setField(consolidationCircle,circleIndex,txn);
		fireListenerModified();
	}

	private void loadFromElement(LNElement lnElem) {
		Transaction txn = Transaction.current();
		final ReportNode node = getNode();
		if (XMLUtil.containsAttribute(lnElem, "circleOID")) {
			// The circle OID is resolved only when the global import finalizer runs. The callback
			// then finds the config through the imported node's getConfig and does not capture
			// this instance.
			XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableSetter(node, lnElem, "circleOID") {
				@Override
				protected void set(Identifiable importedNodeId, Identifiable resolvedIdentifiable) {
					 ((TransactionTypeStatusReportConfig) ((ReportNode) importedNodeId).getConfig()).
					setConsolidationCircle((ConsolidationCircle)resolvedIdentifiable);
				}
			});
		}

		// The month range attribute is stored as the raw string, without parsing or checking.
		setField(XMLUtil.getString(lnElem, "monthRange"),monthRangeIndex,txn);

		if (XMLUtil.containsAttribute(lnElem, "valuationLevelOID")) {
			XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableSetter(node, lnElem, "valuationLevelOID") {
				@Override
				protected void set(Identifiable importedNodeId, Identifiable resolvedIdentifiable) {
					 ((TransactionTypeStatusReportConfig) ((ReportNode) importedNodeId).getConfig()).
					setValuationLevel((ValuationLevel)resolvedIdentifiable);
				}
			});
		}

		if (XMLUtil.containsAttribute(lnElem, "timeLevelOID")) {
			XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableSetter(node, lnElem, "timeLevelOID") {
				@Override
				protected void set(Identifiable importedNodeId, Identifiable resolvedIdentifiable) {
					 ((TransactionTypeStatusReportConfig) ((ReportNode) importedNodeId).getConfig()).
					setTimeLevel((TimeLevel)resolvedIdentifiable);
				}
			});
		}

	}
	public LNElement getLNXMLElement(String tagName) {
		Transaction txn = Transaction.current();
		LNElement lnElem = new LNElement(tagName,true);
		// Circle and valuation level attributes are written only when set, matching the optional
		// attributes read in loadFromElement.
		if (getField(circleIndex,txn)!= null){ 			
			lnElem.setAttribute("circleOID",XMLUtil.toString(getConsolidationCircle().getObjectID()));
			}
		lnElem.setAttribute("monthRange",XMLUtil.toString((String) getField(monthRangeIndex,txn)));
		
		if (getField(valuationLevelIndex,txn) != null) {
			lnElem.setAttribute("valuationLevelOID",XMLUtil.toString(getValuationLevel().getObjectID()));
		}
		// The time level OID is always written, so a null time level fails here.
		lnElem.setAttribute("timeLevelOID",XMLUtil.toString(getTimeLevel().getObjectID()));
		return lnElem;
	}

	/**
	 * Persistent field numbers are the index constants plus one, and numbers below 1 belong to the
	 * superclass. For example, circleIndex 1 becomes field 2, which reaches case 1 and returns
	 * consolidationCircle.
	 */
	public Object _ln_getFieldValue(int field) {
		if (field < 1)  return super._ln_getFieldValue(field);
		switch (field - 1) {
			case 0: return persistentMonthRange;
			case 1: return consolidationCircle;
			case 2: return valuationLevel;
			case 3: return timeLevel;
			default: throw new IllegalStateException("wrong index: " + field);
		}
	}
	public void _ln_setFieldValue(int field, Object value) {
		// Uses the same numbering as _ln_getFieldValue; each case casts the value to its field's
		// type, so a mismatched value throws ClassCastException.
		if (field < 1) {super._ln_setFieldValue(field,value);return;}
		switch (field - 1) {
			case 0:
				persistentMonthRange = (String) value;
				break;
			case 1:
				consolidationCircle = (ConsolidationCircle) value;
				break;
			case 2:
				valuationLevel = (ValuationLevel) value;
				break;
			case 3:
				timeLevel = (TimeLevel) value;
				break;
			default: throw new IllegalStateException("wrong index: " + field);
		}
	}
	public int _ln_getFieldCount() {
		// Covers the offset of one plus the four fields here, numbered 1 to 4.
		return 5;
	}
	public String _ln_getFieldName(int field) {
		if (field < 1) return super._ln_getFieldName(field);
		switch (field - 1) {
			case 0: return "persistentMonthRange";
			case 1: return "consolidationCircle";
			case 2: return "valuationLevel";
			case 3: return "timeLevel";
			default: throw new IllegalStateException("wrong index: " + field);
		}
	}
	public boolean _ln_isSwappedField(int field) {
		// None of this class's fields is swapped; any number past 4 throws.
		if (field < 1) return super._ln_isSwappedField(field);
		switch (field - 1) {
			case 0: return false;
			case 1: return false;
			case 2: return false;
			case 3: return false;
			default: throw new IllegalStateException("wrong index: " + field);
		}
	}

	private Object getField(int fieldIndex, Transaction txn) {
		// Adds one to the index to reach the persistent field number, and reads the value as seen
		// by the given transaction.
		return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex + 1, txn);
	}

	private void setField(Object value, int fieldIndex, Transaction txn) {
		// Writes through the change manager under the given transaction, using the same plus-one
		// numbering as getField.
		_ln_getChangeManager(txn).setFieldValue(this, fieldIndex + 1, value, txn);
	}

	private Object getSwapData(int fieldIndex, Transaction txn) {
		return txn.readSwapData(this, fieldIndex + super._ln_getFieldCount());
	}

	private void setSwapData(Object value, int fieldIndex, Transaction txn) {
		txn.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * constructor for imdb deserialization
	 */

	public TransactionTypeStatusReportConfig(LogConstructorElement constructorElement) {
		// Deserialization constructors only delegate to the superclass; they set no defaults and
		// queue no finalizers.
		super(constructorElement);
	}	
	public TransactionTypeStatusReportConfig(InstanceConstructorElement constructorElement) {
		super(constructorElement);
	}

}
