/*
 * Stores the parameters of one execution as a persistent object in seven slots: three lists of
 * value and comment pairs (data level, adjustment level, company), a fiscal year, a period range
 * and an opening-balance refresh flag. Both public constructors first put empty
 * PersistentArrayLists into the three list slots, then fill everything either from an
 * ExecutionParameter through updateBy or from XML through loadFromXml; both loaders clear the
 * lists and append to them. createContainer turns the stored state back into an
 * ExecutionParameter, and getXMLElement writes one child element per list entry plus four
 * attributes. The nested PersistentValueAndCommentContainer holds a single value and comment pair
 * and is the element type of the three lists.
 */
package com.calnolio.summa.database.etl.fsa;

import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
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

@Persistent
public class PersistentExecutionParameter extends DefaultPersistentObject implements DefaultObjectGraphMember {
  /**
   * Slots 0 to 2; each holds a PersistentList installed by the constructors and later only cleared
   * and refilled, never replaced.
   */
  private PersistentList<PersistentValueAndCommentContainer> dataLevelList;
  private PersistentList<PersistentValueAndCommentContainer> adjustmentLevelList;
  private PersistentList<PersistentValueAndCommentContainer> companyList;
  /**
   * Primitive slots pass through the change manager as Integer and Boolean, and _ln_setFieldValue
   * unboxes them.
   */
  private int fiscalYear;
  private int periodFrom;
  private int periodTo;
  private boolean refreshOpeningBalance;
  /**
   * Slot numbers for getField and setField; they must match the case labels in the _ln_ switch
   * methods.
   */
  private static int dataLevelIndex = 0;
  private static int adjustmentLevelIndex = 1;
  private static int companyIndex = 2;
  private static int fiscalYearIndex = 3;
  private static int periodFromIndex = 4;
  private static int periodToIndex = 5;
  private static int refreshOpeningBalanceIndex = 6;
  private static int endIndex = 7;

  /**
   * updateBy calls clear() and add() on whatever the list slots hold, so the empty lists have to
   * be installed before it runs.
   */
  public PersistentExecutionParameter(ExecutionParameter executionParameter) {
    Transaction txn = Transaction.current();
    setField(new PersistentArrayList(), dataLevelIndex, txn);
    setField(new PersistentArrayList(), adjustmentLevelIndex, txn);
    setField(new PersistentArrayList(), companyIndex, txn);
    updateBy(executionParameter);
  }

  public PersistentExecutionParameter(LNElement xml) {
    Transaction txn = Transaction.current();
    setField(new PersistentArrayList(), dataLevelIndex, txn);
    setField(new PersistentArrayList(), adjustmentLevelIndex, txn);
    setField(new PersistentArrayList(), companyIndex, txn);
    loadFromXml(xml);
  }

  /**
   * Replaces the content of all three lists and overwrites the four scalar slots; for example, an
   * input data-level list [A, null, E, B] in which E reports isEmpty() is stored as [A, B].
   */
  public void updateBy(ExecutionParameter executionParameter) {
    Transaction txn = Transaction.current();
    ((PersistentList) getField(dataLevelIndex, txn)).clear();
    for (ExecutionParameter.ValueAndCommentContainer value : executionParameter.getDataLevelList()) {
      // Null entries and entries whose isEmpty() returns true are dropped, so the stored lists can
      // be shorter than the input lists.
      if (value == null || value.isEmpty()) {
        continue;
      }

      ((PersistentList) getField(dataLevelIndex, txn)).add(new PersistentValueAndCommentContainer(value.getValue(),
                                                                                                  value.getComment()));
    }

    ((PersistentList) getField(adjustmentLevelIndex, txn)).clear();
    for (ExecutionParameter.ValueAndCommentContainer value : executionParameter.getAdjustmentLevelList()) {
      if (value == null || value.isEmpty()) {
        continue;
      }

      ((PersistentList) getField(adjustmentLevelIndex, txn)).add(new PersistentValueAndCommentContainer(value.getValue(),
                                                                                                        value.getComment()));
    }

    ((PersistentList) getField(companyIndex, txn)).clear();
    for (ExecutionParameter.ValueAndCommentContainer value : executionParameter.getCompanyList()) {
      if (value == null || value.isEmpty()) {
        continue;
      }

      ((PersistentList) getField(companyIndex, txn)).add(new PersistentValueAndCommentContainer(value.getValue(),
                                                                                                value.getComment()));
    }

    // The getters' results are boxed to Object for setField and unboxed again by
    // _ln_setFieldValue.
    setField(executionParameter.getFiscalYear(), fiscalYearIndex, txn);
    setField(executionParameter.getPeriodFrom(), periodFromIndex, txn);
    setField(executionParameter.getPeriodTo(), periodToIndex, txn);

    setField(executionParameter.isRefreshOpeningBalance(), refreshOpeningBalanceIndex, txn);
  }

  /**
   * Copies each stored list into a new ArrayList in the same order and unboxes the scalar slots,
   * so the returned ExecutionParameter does not hold the persistent lists themselves.
   */
  public ExecutionParameter createContainer() {
    Transaction txn = Transaction.current();
    List<ExecutionParameter.ValueAndCommentContainer> dataLevelList =
      new ArrayList<ExecutionParameter.ValueAndCommentContainer>();
    List<ExecutionParameter.ValueAndCommentContainer> adjustmentLevelList =
      new ArrayList<ExecutionParameter.ValueAndCommentContainer>();
    List<ExecutionParameter.ValueAndCommentContainer> companyList =
      new ArrayList<ExecutionParameter.ValueAndCommentContainer>();

    for (PersistentValueAndCommentContainer value : (PersistentList<PersistentValueAndCommentContainer>) getField(
      dataLevelIndex, txn)) {
      dataLevelList.add(value.createContainer());
    }

    for (PersistentValueAndCommentContainer value : (PersistentList<PersistentValueAndCommentContainer>) getField(
      adjustmentLevelIndex, txn)) {
      adjustmentLevelList.add(value.createContainer());
    }

    for (PersistentValueAndCommentContainer value : (PersistentList<PersistentValueAndCommentContainer>) getField(
      companyIndex, txn)) {
      companyList.add(value.createContainer());
    }

    // Casts to Integer and Boolean match what updateBy and loadFromXml store; a null in any of
    // these slots would throw NullPointerException on unboxing.
    return new ExecutionParameter(dataLevelList, adjustmentLevelList, companyList, (Integer) getField(fiscalYearIndex,
                                                                                                     txn),
                                  (Integer) getField(periodFromIndex, txn), (Integer) getField(periodToIndex, txn),
                                  (Boolean) getField(refreshOpeningBalanceIndex, txn), (byte) -1);
  }

  /**
   * Returns true only when all three lists hold at least one entry; the year, period and flag
   * slots are not checked. For example, two data levels, one adjustment level and no company give
   * false.
   */
  public boolean isValid() {
    Transaction txn = Transaction.current();

    if (((PersistentList) getField(adjustmentLevelIndex, txn)).isEmpty()) {
      return false;
    }
    if (((PersistentList) getField(companyIndex, txn)).isEmpty()) {
      return false;
    }
    if (((PersistentList) getField(dataLevelIndex, txn)).isEmpty()) {
      return false;
    }
    return true;
  }

  @Override
  public LNElement getXMLElement(String tag) {
    Transaction txn = Transaction.current();
    LNElement xml = new LNElement(tag);

    appendValueList(xml, "DataLevel", ((PersistentList<PersistentValueAndCommentContainer>) getField(dataLevelIndex,
                                                                                                     txn)));
    appendValueList(xml, "AdjustmentLevel", ((PersistentList<PersistentValueAndCommentContainer>) getField(
      adjustmentLevelIndex, txn)));
    appendValueList(xml, "Company", ((PersistentList<PersistentValueAndCommentContainer>) getField(companyIndex, txn)));
    // The attribute name is "year", not "fiscalYear"; loadFromXml reads the same name.
    xml.setAttribute("year", XMLUtil.toString(((Integer) getField(fiscalYearIndex, txn)).intValue()));
    xml.setAttribute("periodFrom", XMLUtil.toString(((Integer) getField(periodFromIndex, txn)).intValue()));
    xml.setAttribute("periodTo", XMLUtil.toString(((Integer) getField(periodToIndex, txn)).intValue()));
    xml.setAttribute("refreshOpeningBalance",
                     XMLUtil.toString(((Boolean) getField(refreshOpeningBalanceIndex, txn)).booleanValue()));

    return xml;
  }

  /**
   * Lists are read before the scalars; readValueList clears each list first, so calling this again
   * replaces rather than appends.
   */
  void loadFromXml(LNElement xml) {
    Transaction txn = Transaction.current();
    readValueList(((PersistentList<PersistentValueAndCommentContainer>) getField(dataLevelIndex, txn)), xml,
                  "DataLevel");
    readValueList(((PersistentList<PersistentValueAndCommentContainer>) getField(adjustmentLevelIndex, txn)), xml,
                  "AdjustmentLevel");
    readValueList(((PersistentList<PersistentValueAndCommentContainer>) getField(companyIndex, txn)), xml, "Company");
    setField(XMLUtil.getInteger(xml, "year"), fiscalYearIndex, txn);
    // Periods below 1 are corrected to 1
    setField(Math.max(XMLUtil.getInteger(xml, "periodFrom"), 1), periodFromIndex, txn);
    setField(Math.max(XMLUtil.getInteger(xml, "periodTo"), 1), periodToIndex, txn);
    // A missing refreshOpeningBalance attribute is read as false.
    setField(XMLUtil.getBoolean(xml, "refreshOpeningBalance", false), refreshOpeningBalanceIndex, txn);
  }

  /**
   * Writes the entries in list order, so a write followed by loadFromXml keeps the order.
   */
  private void appendValueList(LNElement xml, String tag, List<PersistentValueAndCommentContainer> list) {
    for (PersistentValueAndCommentContainer valueAndComment : list) {
      appendValueElement(xml, tag, valueAndComment);
    }
  }

  private void appendValueElement(LNElement xml, String tag, PersistentValueAndCommentContainer valueAndComment) {
    LNElement value = new LNElement(tag);
    value.setAttribute("value", XMLUtil.toString(valueAndComment.getValue()));
    value.setAttribute("comment", XMLUtil.toString(valueAndComment.getComment()));
    xml.addChild(value);
    return;
  }

  /**
   * Clears the target list, then adds one entry per child with the given tag, in document order;
   * unlike updateBy, entries with missing or empty values are not filtered out.
   */
  private void readValueList(List<PersistentValueAndCommentContainer> list, LNElement parent, String tag) {
    List<LNElement> xmlList = parent.getChildren(tag);
    list.clear();

    for (LNElement valueElement : xmlList) {
      list.add(new PersistentValueAndCommentContainer(XMLUtil.getString(valueElement, "value"), XMLUtil
        .getString(valueElement, "comment")));
    }
  }

  /**
   * Maps slots 0 to 6 to the backing fields, boxing the primitives; any other index throws
   * IllegalStateException.
   */
  public Object _ln_getFieldValue(int index) {
    switch (index) {
      case 0:
        return this.dataLevelList;
      case 1:
        return this.adjustmentLevelList;
      case 2:
        return this.companyList;
      case 3:
        return this.fiscalYear;
      case 4:
        return this.periodFrom;
      case 5:
        return this.periodTo;
      case 6:
        return this.refreshOpeningBalance;
      default:
        break;
    }
    throw new IllegalStateException("wrong index: " + index);
  }

  /**
   * The unboxing casts for slots 3 to 6 throw NullPointerException if the value passed in is null.
   */
  public void _ln_setFieldValue(int index, Object value) {
    switch (index) {
      case 0:
        this.dataLevelList = (PersistentList) value;
        return;
      case 1:
        this.adjustmentLevelList = (PersistentList) value;
        return;
      case 2:
        this.companyList = (PersistentList) value;
        return;
      case 3:
        this.fiscalYear = (Integer) value;
        return;
      case 4:
        this.periodFrom = (Integer) value;
        return;
      case 5:
        this.periodTo = (Integer) value;
        return;
      case 6:
        this.refreshOpeningBalance = (Boolean) value;
        return;
      default:
        break;
    }
    throw new IllegalStateException("wrong index: " + index);
  }

  @Override
  public int _ln_getFieldCount() {
    return 7;
  }

  public String _ln_getFieldName(int index) {
    switch (index) {
      case 0:
        return "dataLevelList";
      case 1:
        return "adjustmentLevelList";
      case 2:
        return "companyList";
      case 3:
        return "fiscalYear";
      case 4:
        return "periodFrom";
      case 5:
        return "periodTo";
      case 6:
        return "refreshOpeningBalance";
      default:
        break;
    }
    throw new IllegalStateException("wrong index: " + index);
  }

  /**
   * None of the seven slots is marked as swapped.
   */
  public boolean _ln_isSwappedField(int index) {
    switch (index) {
      case 0:
        return false;
      case 1:
        return false;
      case 2:
        return false;
      case 3:
        return false;
      case 4:
        return false;
      case 5:
        return false;
      case 6:
        return false;
      default:
        break;
    }
    throw new IllegalStateException("wrong index: " + index);
  }

  /**
   * The slot index is passed to the change manager unchanged (offset 0).
   */
  private Object getField(int index, Transaction txn) {
    return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
  }

  private void setField(Object value, int index, Transaction txn) {
    _ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
  }

  /**
   * Swap data is addressed after the superclass's field count, so its indexes do not overlap the
   * regular slots.
   */
  private Object readSwapField(int index, Transaction txn) {
    return txn.readSwapData(this, index + super._ln_getFieldCount());
  }

  private void writeSwapField(Object value, int index, Transaction txn) {
    txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
  }

  /**
   * Restore constructors for log and snapshot loading hand the element to the superclass and set
   * no slots here.
   */
  public PersistentExecutionParameter(LogConstructorElement element) {
    super(element);
  }

  public PersistentExecutionParameter(InstanceConstructorElement element) {
    super(element);
  }

  @Persistent
  public static class PersistentValueAndCommentContainer extends DefaultPersistentObject
    implements DefaultObjectGraphMember {
    private String value;
    private String comment;
    private static int valueIndex = 0;
    private static int commentIndex = 1;
    private static int endIndex = 2;

    /**
     * Assigns the backing fields directly instead of going through setField as the outer class
     * does.
     */
    public PersistentValueAndCommentContainer(String value, String comment) {

      this.value = value;
      this.comment = comment;
    }

    /**
     * Builds the plain container from the backing fields, which are read directly rather than
     * through getField.
     */
    public ExecutionParameter.ValueAndCommentContainer createContainer() {
      return new ExecutionParameter.ValueAndCommentContainer(value, comment);
    }

    /**
     * Private, but the enclosing class may call it, and appendValueElement does so when writing
     * XML.
     */
    private String getValue() {
      return value;
    }

    private String getComment() {
      return comment;
    }

    /**
     * Maps slot 0 to value and slot 1 to comment; any other index throws IllegalStateException.
     */
    public Object _ln_getFieldValue(int index) {
      switch (index) {
        case 0:
          return this.value;
        case 1:
          return this.comment;
        default:
          break;
      }
      throw new IllegalStateException("wrong index: " + index);
    }

    public void _ln_setFieldValue(int index, Object fieldValue) {
      switch (index) {
        case 0:
          this.value = (String) fieldValue;
          return;
        case 1:
          this.comment = (String) fieldValue;
          return;
        default:
          break;
      }
      throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
      return 2;
    }

    public String _ln_getFieldName(int index) {
      switch (index) {
        case 0:
          return "value";
        case 1:
          return "comment";
        default:
          break;
      }
      throw new IllegalStateException("wrong index: " + index);
    }

    public boolean _ln_isSwappedField(int index) {
      switch (index) {
        case 0:
          return false;
        case 1:
          return false;
        default:
          break;
      }
      throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * The slot index is passed to the change manager unchanged (offset 0).
     */
    private Object getField(int index, Transaction txn) {
      return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
    }

    private void setField(Object fieldValue, int index, Transaction txn) {
      _ln_getChangeManager(txn).setFieldValue(this, index + 0, fieldValue, txn);
    }

    /**
     * Swap data is addressed after the superclass's field count, as in the outer class.
     */
    private Object readSwapField(int index, Transaction txn) {
      return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object fieldValue, int index, Transaction txn) {
      txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) fieldValue);
    }

    public PersistentValueAndCommentContainer(LogConstructorElement element) {
      super(element);
    }

    public PersistentValueAndCommentContainer(InstanceConstructorElement element) {
      super(element);
    }
  }
}
