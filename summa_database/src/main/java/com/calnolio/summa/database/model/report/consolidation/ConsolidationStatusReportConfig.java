/*
 * Stores the persistent settings of the consolidation status report: consolidation circle, month
 * range, valuation level and time level. Every read and write goes through the transaction's
 * change manager, using logical indexes shifted past the one inherited field. A config is created
 * either for a new node, with defaults taken from the actual time level, or from XML, where the
 * referenced objects are set later by import finalizers. It exchanges panel data with the client
 * section, exports itself to XML, and registers the referenced objects as listener subjects so
 * that a deleted circle or level is cleared or replaced. The builder reads the values through the
 * package-private getters, and getMonthRange clips the stored range to the time level.
 */
package com.calnolio.summa.database.model.report.consolidation;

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

/**
 * ConsolidationStatusReport Configuration.  
 */
public class ConsolidationStatusReportConfig extends AbstractReportConfig implements PersistentListener, DefaultObjectGraphMember {
  /**
   * Client section class names handed out by getDPSectionJavaClassNames.
   */
  private static String[] dpSectionClassNames = 
                    new String[] { "com.calnolio.summa.client.sections.report.ConsolidationStatusReportDPSection" };
  
  private ConsolidationCircle consolidationCircle;
  /**
   * The month range is kept as its persistent string form and is only parsed back into a
   * MonthRange, through PeriodFactory, inside getMonthRange.
   */
  private String persistentMonthRange;
  private ValuationLevel valuationLevel;
  private TimeLevel timeLevel;
  
  /**
   * These are logical indexes, and readFieldValue/writeFieldValue add 1. For example, circleIndex
   * 1 becomes persistence index 2, which the _ln_ switches map back to case 1,
   * consolidationCircle.
   */
  private static int monthRangeIndex     = 0;
  private static int circleIndex         = 1;
  private static int valuationLevelIndex = 2;
  private static int timeLevelIndex      = 3;
  private static int fieldCount          = 4;
  
  /**
   * New configs default to the actual time level and its whole usable month range, while circle
   * and valuation level stay null. The month range is written directly, and the time level goes
   * through setTimeLevel, which also fires a listener-modified notification.
   */
  public ConsolidationStatusReportConfig(ReportNode node) {
    super(node);
    Transaction txn = Transaction.current();
    MonthRange monthRange = SummaRoot.current().getTimeLevelModel().getActualTimeLevel().getUsableMonthRange();
    writeFieldValue(monthRange.makePersistent(), monthRangeIndex, txn);
    TimeLevel actualTimeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
    setTimeLevel(actualTimeLevel);
  }
  
  public ConsolidationStatusReportConfig(LNElement elem, ReportNode node) {
    super(node);
    loadFromXML(elem);
  }

  /**
   * The builder receives only the node OID and resolves the node and this config itself when it
   * generates.
   */
  public ReportBuilder createReportBuilder(ReportExecutor executor) {
    return new ConsolidationStatusReportBuilder(getNodeOID());
  }

  /**
   * A null circle gives a null view and FALSE for both circle flags, and a null valuation level
   * gives a null view. The time level is read without a null check, so it must be set.
   * "monthrange" carries the effective, clipped range.
   */
  public void fillPanelData(Map<String, Object> panelData) {
    Transaction txn = Transaction.current();
    TreeDataNode circleView = (ConsolidationCircle) readFieldValue(circleIndex, txn) == null ? null : ((ConsolidationCircle) readFieldValue(circleIndex, txn)).createIdentifiableView();
    panelData.put("circle", circleView);
    Boolean hasParentUnit = (ConsolidationCircle) readFieldValue(circleIndex, txn) == null ? Boolean.FALSE : ((ConsolidationCircle) readFieldValue(circleIndex, txn)).hasParentConsolidationUnit();
    panelData.put("circleHasParentConsolidationUnit", hasParentUnit);
    Boolean hasConsolidationBen = (ConsolidationCircle) readFieldValue(circleIndex, txn) == null ? Boolean.FALSE : ((ConsolidationCircle) readFieldValue(circleIndex, txn)).hasConsolidationAccountingArea();
    panelData.put("circleHasConsolidationBen", hasConsolidationBen);
    panelData.put("monthrange", getMonthRange());
    TreeDataNode valuationLevelView = (ValuationLevel) readFieldValue(valuationLevelIndex, txn) == null ? null : ((ValuationLevel) readFieldValue(valuationLevelIndex, txn)).createIdentifiableView();
    panelData.put("valuationlevel", valuationLevelView);
    panelData.put("timelevel", ((TimeLevel) readFieldValue(timeLevelIndex, txn)).createIdentifiableView());
  }

  /**
   * Reads the same keys that fillPanelData writes. "monthrange" must not be null because
   * makePersistent is called on it, and each reference is stored through its setter, so each one
   * fires fireListenerModified.
   */
  protected void doSetPanelData(Map panelData) {
    Transaction txn = Transaction.current();
    setConsolidationCircle((ConsolidationCircle)((Identifiable)panelData.get("circle")));
    MonthRange monthRange = (MonthRange) panelData.get("monthrange");
    writeFieldValue(monthRange.makePersistent(), monthRangeIndex, txn);
    setValuationLevel((ValuationLevel)((Identifiable)panelData.get("valuationlevel")));
    setTimeLevel((TimeLevel)((Identifiable)panelData.get("timelevel")));
  }

  public NodePermissionContainer getNodePermissionContainer() {
    return new NodePermissionContainer(true, true, false, NodePermissionContainer.NeededFinancialAreaReadAccess.NONE);
  }

  public DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
    return DPSectionJavaClassNameInfo.create(true, dpSectionClassNames);
  }

  /**
   * The copy starts from the node-constructor defaults and is then overwritten. The month range is
   * copied as the raw stored string, not the clipped range, so an out-of-range value carries over
   * unchanged.
   */
  public ReportConfig createCopy(ReportNode node) {
    Transaction txn = Transaction.current();
    ConsolidationStatusReportConfig copy;
    copy = new ConsolidationStatusReportConfig(node);
    copy.setConsolidationCircle((ConsolidationCircle)readFieldValue(circleIndex, txn));
    copy.writeFieldValue((String) readFieldValue(monthRangeIndex, txn), monthRangeIndex, txn);
    copy.setValuationLevel(getValuationLevel());
    copy.setTimeLevel(getTimeLevel());
    return copy;
  }

  public int getReportMetaInfoID() {
    return ReportMetaInfo.ConsolidationStatusReport.getID();
  }

  @Override
  public void register(ListenerRegistrationHelper registrar) {
    Transaction txn = Transaction.current();
    // References are registered as they are stored, including nulls, so that subjectKilled is
    // called when one of them is deleted.
    registrar.register((ConsolidationCircle)readFieldValue(circleIndex, txn));
    registrar.register((ValuationLevel)readFieldValue(valuationLevelIndex, txn));
    registrar.register((TimeLevel)readFieldValue(timeLevelIndex, txn));
  }

  /**
   * Only the first matching branch runs. A deleted circle or valuation level is set to null, but a
   * deleted time level is replaced by the actual time level, because getMonthRange, fillPanelData
   * and getLNXMLElement read it without a null check. scheduleModelEditEvent runs even when
   * nothing matched.
   */
  public void subjectKilled(PersistentListenerSubject subject) {
    Transaction txn = Transaction.current();
    if (subject.equals((ConsolidationCircle)readFieldValue(circleIndex, txn))) {
      writeFieldValue(null, circleIndex, txn);
    }
    else if (subject.equals((ValuationLevel)readFieldValue(valuationLevelIndex, txn))) {
      writeFieldValue(null, valuationLevelIndex, txn);
    }
    else if (subject.equals((TimeLevel)readFieldValue(timeLevelIndex, txn))) {
      writeFieldValue(SummaRoot.current().getTimeLevelModel().getActualTimeLevel(), timeLevelIndex, txn); 
    }

    scheduleModelEditEvent();
  }

  ConsolidationCircle getConsolidationCircle() {
    Transaction txn = Transaction.current();
    return (ConsolidationCircle)readFieldValue(circleIndex, txn);
  }
  
  /**
   * Returns month range which is a subset of the configured time level.
   * 
   * @return monthRange the month range which is a subset of the configured time level,
   *         or the whole usable month range of the time level if none is stored or they do not overlap. 
   */
  MonthRange getMonthRange() {
    Transaction txn = Transaction.current();
    // With no stored string, the whole usable range of the time level is used.
    if (readFieldValue(monthRangeIndex, txn) == null) {
      return ((TimeLevel) readFieldValue(timeLevelIndex, txn)).getUsableMonthRange();
    } 
    else {
      // Example: if the usable range is January to December and the stored range is October to the
      // following March, the intersection is October to December. Disjoint ranges give null, which
      // falls back to the whole usable range below.
      MonthRange monthRange = ((TimeLevel)readFieldValue(timeLevelIndex, txn)).getUsableMonthRange().getInterSection((MonthRange)PeriodFactory.createPeriod( (String)readFieldValue(monthRangeIndex, txn)));
      
  	  if (monthRange == null) {
  	    return ((TimeLevel) readFieldValue(timeLevelIndex, txn)).getUsableMonthRange();
  	  } 
  	  else { 
  	    return monthRange; 
  	  } 
  	}
  }
  
  ValuationLevel getValuationLevel() {
    Transaction txn = Transaction.current();
    return (ValuationLevel) readFieldValue(valuationLevelIndex, txn);
  }
  
  TimeLevel getTimeLevel() {
    Transaction txn = Transaction.current();
    return (TimeLevel) readFieldValue(timeLevelIndex, txn);
  }

  /**
   * The setters fire fireListenerModified after writing. Direct writeFieldValue calls, such as for
   * the month range and in subjectKilled, do not fire it.
   */
  private void setTimeLevel(TimeLevel timeLevel) {
    Transaction txn = Transaction.current();
    writeFieldValue(timeLevel, timeLevelIndex, txn);
    fireListenerModified();
  }

  private void setValuationLevel(ValuationLevel valuationLevel) {
    Transaction txn = Transaction.current();
    writeFieldValue(valuationLevel, valuationLevelIndex, txn);
    fireListenerModified();
  }
  
  private void setConsolidationCircle(ConsolidationCircle consolidationCircle) {
    Transaction txn = Transaction.current();
    writeFieldValue(consolidationCircle, circleIndex, txn);
    fireListenerModified();
  }
  
  /**
   * The month range string is copied straight from the element. References are resolved by
   * finalizers that run later, and each looks its config up again through node.getConfig() instead
   * of capturing this. An absent attribute leaves that field unset.
   */
  private void loadFromXML(LNElement elem) {
    Transaction txn = Transaction.current();
    if (XMLUtil.containsAttribute(elem, "circleOID")) {
      XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableSetter<ReportNode, Identifiable>(getNode(), elem, "circleOID") {
        @Override
        protected void set(ReportNode node, Identifiable identifiable) {
        	ConsolidationStatusReportConfig config = (ConsolidationStatusReportConfig) node.getConfig();
            config.setConsolidationCircle((ConsolidationCircle)identifiable);
        }
      });
    }
    writeFieldValue(XMLUtil.getString(elem, "monthRange"), monthRangeIndex, txn);
    if (XMLUtil.containsAttribute(elem, "valuationLevelOID")) {
      XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableSetter<ReportNode, Identifiable>(getNode(), elem, "valuationLevelOID") {
        @Override
        protected void set(ReportNode node, Identifiable identifiable) {
        	ConsolidationStatusReportConfig config = (ConsolidationStatusReportConfig) node.getConfig();
            config.setValuationLevel((ValuationLevel) identifiable);
        }
      });
    }
    if (XMLUtil.containsAttribute(elem, "timeLevelOID")) {
      XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableSetter<ReportNode, Identifiable>(getNode(), elem, "timeLevelOID") {
        @Override
        protected void set(ReportNode node, Identifiable identifiable) {
        	ConsolidationStatusReportConfig config = (ConsolidationStatusReportConfig) node.getConfig();
            config.setTimeLevel((TimeLevel) identifiable);
        }
      });
    }
  }

  /**
   * Uses the same attribute names that loadFromXML reads. circleOID and valuationLevelOID are
   * written only when set, monthRange is always written as the raw stored string, and timeLevelOID
   * is written unconditionally, so the time level must not be null.
   */
  public LNElement getLNXMLElement(String elemName) {
    Transaction txn = Transaction.current();
    LNElement elem = new LNElement(elemName, true);
    if ((ConsolidationCircle) readFieldValue(circleIndex, txn) != null)
    {
      elem.setAttribute("circleOID", XMLUtil.toString(((ConsolidationCircle) readFieldValue(circleIndex, txn)).getObjectID()));
    }
    elem.setAttribute("monthRange", XMLUtil.toString( (String)readFieldValue(monthRangeIndex, txn) ) );
    if ((ValuationLevel) readFieldValue(valuationLevelIndex, txn) != null) 
    {
      elem.setAttribute("valuationLevelOID", XMLUtil.toString(((ValuationLevel) readFieldValue(valuationLevelIndex, txn)).getObjectID()));
    }
    elem.setAttribute("timeLevelOID", XMLUtil.toString(((TimeLevel) readFieldValue(timeLevelIndex, txn)).getObjectID()));
    return elem;
  } 

  /*
   * Persistence field access: index 0 belongs to the superclass, indexes 1 to 4 to the fields of this class.
   */
  @Override
  public Object _ln_getFieldValue(int index) {
    // Indexes below 1 go to the superclass, and 1 to 4 map to month range, circle, valuation level
    // and time level. Any higher index throws.
    if (index < 1) {
      return super._ln_getFieldValue(index);
    }
    switch (index - 1) {
      case 0:
        return persistentMonthRange;
      case 1:
        return consolidationCircle;
      case 2:
        return valuationLevel;
      case 3:
        return timeLevel;
      default:
        throw new IllegalStateException("wrong index: " + index);
    }
  }

  @Override
  public void _ln_setFieldValue(int index, Object value) {
    if (index < 1) {
      super._ln_setFieldValue(index, value);
      return;
    }
    switch (index - 1) {
      case 0:
        persistentMonthRange = (String) value;
        return;
      case 1:
        consolidationCircle = (ConsolidationCircle) value;
        return;
      case 2:
        valuationLevel = (ValuationLevel) value;
        return;
      case 3:
        timeLevel = (TimeLevel) value;
        return;
      default:
        throw new IllegalStateException("wrong index: " + index);
    }
  }

  @Override
  public int _ln_getFieldCount() {
    // Must stay in step with the switches: one inherited field plus four of this class.
    return 5;
  }

  @Override
  public String _ln_getFieldName(int index) {
    if (index < 1) {
      return super._ln_getFieldName(index);
    }
    switch (index - 1) {
      case 0:
        return "persistentMonthRange";
      case 1:
        return "consolidationCircle";
      case 2:
        return "valuationLevel";
      case 3:
        return "timeLevel";
      default:
        throw new IllegalStateException("wrong index: " + index);
    }
  }

  @Override
  public boolean _ln_isSwappedField(int index) {
    if (index < 1) {
      return super._ln_isSwappedField(index);
    }
    switch (index - 1) {
      case 0:
        // No field of this class is swapped.
        return false;
      case 1:
        return false;
      case 2:
        return false;
      case 3:
        return false;
      default:
        throw new IllegalStateException("wrong index: " + index);
    }
  }

  /** Reads a persistent field of this class through the transaction's change manager. */
  private Object readFieldValue(int index, Transaction txn) {
    // The +1 skips the inherited field, which is what makes the logical indexes 0 to 3 line up
    // with the _ln_ switches.
    return _ln_getChangeManager(txn).getFieldValue(this, index + 1, txn);
  }

  /** Writes a persistent field of this class through the transaction's change manager. */
  private void writeFieldValue(Object value, int index, Transaction txn) {
    _ln_getChangeManager(txn).setFieldValue(this, index + 1, value, txn);
  }

  private Object readSwapData(int index, Transaction txn) {
    return txn.readSwapData(this, index + super._ln_getFieldCount());
  }

  private void writeSwapData(Object value, int index, Transaction txn) {
    txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
  }

  /**
   * Unlike the node constructor, this one and the next pass the element only to the superclass and
   * apply no defaults.
   */
  public ConsolidationStatusReportConfig(LogConstructorElement elem) {
    super(elem);
  }

  public ConsolidationStatusReportConfig(InstanceConstructorElement elem) {
    super(elem);
  }
 }
