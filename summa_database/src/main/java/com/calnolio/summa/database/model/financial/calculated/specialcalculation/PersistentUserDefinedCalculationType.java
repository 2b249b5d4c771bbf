/*
 * Stores a user-defined monthly value series as persistent state. The series is trimmed of leading
 * and trailing zeros, and an offset places it within the model's total month range. The state also
 * holds a visible window, a number of decimal digits and a period aggregation type. Every method
 * reads and writes this state through readSlot and writeSlot, which pass the slot number to the
 * current transaction's change manager; the _ln_ methods map the same slot numbers onto the
 * backing fields. Values arrive from a serializable container through initFromSerializable or from
 * XML through initByXMLElement, which reads the layout that fillXMLElement writes. They leave as a
 * full-length array in makeSerializable or as a UserDefinedValueArray in getValueArray, and
 * monthRangeChanged shifts the series and the window when the month range moves.
 */
package com.calnolio.summa.database.model.financial.calculated.specialcalculation;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.widgets.PeriodAggregationType;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.UserDefinedValueArray;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.calculatedposition.UserDefinedCalculationType;

import java.util.Arrays;
import java.util.List;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.ImmutableLongArray;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * User-defined calculated value series
 */
@SuppressWarnings({"serial", "unused"})
public class PersistentUserDefinedCalculationType extends PersistentTimeSeriesCalculationType
                                       implements DefaultObjectGraphMember {
  // These are the backing fields for slots 0 to 6, and only the _ln_ switch methods touch them
  // directly. currentFirstMonth holds a month in its persistent integer form. offset is the index
  // in the total month range at which truncatedMonthlyValues begins.
  private int currentFirstMonth;
  private ImmutableLongArray truncatedMonthlyValues;
  private int offset;
  private int visibleOffset;
  private int visibleLength;
  private int decimals;
  private PeriodAggregationType periodAggregationType;

  // These slot numbers are passed to readSlot and writeSlot. Each one must equal the case number
  // for the same field in the _ln_ switch methods, which cover slots 0 to 6, the count that
  // _ln_getFieldCount reports.
  private static int firstMonthSlot = 0;
  private static int monthlyValuesSlot = 1;
  private static int offsetSlot = 2;
  private static int visibleOffsetSlot = 3;
  private static int visibleLengthSlot = 4;
  private static int decimalsSlot = 5;
  private static int periodAggregationSlot = 6;
  private static int spareSlot = 7;

  /**
   * Creates a new {@code PersistentUserDefinedCalculationType}
   */
  public PersistentUserDefinedCalculationType() {
    super();

    Transaction tx = Transaction.current();
    // Initialize with empty values.
    writeSlot(new ImmutableLongArray(), monthlyValuesSlot, tx);
    writeSlot(PeriodAggregationType.SUM, periodAggregationSlot, tx);
    // This pooled empty array replaces the plain one written first, so the slot ends up holding
    // the instance from the value storage pool. The first month, offset, visible window and
    // decimals slots are not written here; initFromSerializable or initByXMLElement supplies them.
    writeSlot(LNValueStorage.current()
            .putToArrayPoolIfAbsent(new ImmutableLongArray(new long[0])),
        monthlyValuesSlot, tx);

    // getOrAdd registers this object in the user-defined time row index, and removeFromIndex is
    // its counterpart.
    SummaIndexManager.current().getUserDefinedTimeRowIndex().getOrAdd(this);
  }

  /**
   * Creates a new {@code PersistentUserDefinedCalculationType} from XML
   * node.
   *
   * @param XML the XML node with data for this type
   */
  public PersistentUserDefinedCalculationType (final LNElement XML) {
    super();

    Transaction tx = Transaction.current();
    // Initialize with empty values.
    writeSlot(new ImmutableLongArray(), monthlyValuesSlot, tx);
    // The empty array is not pooled here, because initByXMLElement, called last, overwrites the
    // values slot with a pooled array read from XML.
    writeSlot(PeriodAggregationType.SUM, periodAggregationSlot, tx);

    SummaIndexManager.current().getUserDefinedTimeRowIndex().getOrAdd(this);

    initByXMLElement(XML);
  }

  @Override
  public UserDefinedCalculationType makeSerializable() {
    Transaction tx = Transaction.current();
    // The trimmed values are expanded to the full month range, so the container receives no
    // offset. initFromSerializable trims them again on the way back in.
    return new UserDefinedCalculationType(getFirstMonth(),
        getMonthlyValuesFull(),
        (Integer) readSlot(visibleOffsetSlot, tx),
        (Integer) readSlot(visibleLengthSlot, tx),
        (Integer) readSlot(decimalsSlot, tx),
        (PeriodAggregationType) readSlot(periodAggregationSlot, tx));
  }

  /**
   * Initializes this object using an object of class {@code UserDefinedCalculationType}
   *
   * @param obj the object to use
   */
  public void initFromSerializable(UserDefinedCalculationType obj) {
    Transaction tx = Transaction.current();
    // The first month is stored as its persistent integer, which getFirstMonth and getValueArray
    // turn back into a month through MonthFactory.
    writeSlot(Integer.valueOf(obj.getFirstMonth().toPersistent()), firstMonthSlot, tx);
    // This call writes both the offset slot and the values slot, so no separate offset write
    // follows.
    setTrimmedMonthlyValues(obj.getMonthlyValues());
    writeSlot(Integer.valueOf(obj.getVisibleOffset()), visibleOffsetSlot, tx);
    writeSlot(Integer.valueOf(obj.getVisibleLength()), visibleLengthSlot, tx);
    writeSlot(Integer.valueOf(obj.getDecimals()), decimalsSlot, tx);
    writeSlot(obj.getPeriodAggregationType(), periodAggregationSlot, tx);
  }

  @Override
  public AccountType getAccountType() {
    Transaction tx = Transaction.current();
    // Only the decimals come from stored state; the other two arguments are the same fixed codes
    // that the built-in calculation types use.
    return DefaultAccountType.createAccountType(
        (byte) 1, (byte) 13, (Integer) readSlot(decimalsSlot, tx));
  }

  @Override
  public ValueArray getValueArray() {
    Transaction tx = Transaction.current();
    // aggregationCode throws IllegalStateException for any aggregation type other than SUM,
    // AVERAGE or LAST_VALUE, before the value array is built.
    byte aggregationCode = aggregationCode();
    // The value array receives the trimmed values together with the offset and the first month,
    // not the full-length array that makeSerializable builds.
    return new UserDefinedValueArray((Integer) readSlot(offsetSlot, tx),
        ((ImmutableLongArray) readSlot(monthlyValuesSlot, tx)).getArrayClone(),
        MonthFactory.createMonth((Integer) readSlot(firstMonthSlot, tx)),
        (Integer) readSlot(decimalsSlot, tx),
        aggregationCode, 0);
  }

  @Override
  public boolean isUserDefined() {
    return true;
  }

  /**
   * Updates start month for value array and shifts monthly values correspondingly
   *
   * @param newFirstMonth the new month
   * @param count the month count
   * @param newTimeLevelProviderVersion the new version of time level provider
   * @param firstTimeLevelMonthIndex the index of first month of time level
   */
  public void monthRangeChanged(final Month newFirstMonth,
      final int count, final int newTimeLevelProviderVersion,
      final int firstTimeLevelMonthIndex) {
    Transaction tx = Transaction.current();
    // Update for future use, i.e. value array creation for this calculation type.
    writeSlot(Integer.valueOf(newFirstMonth.toPersistent()), firstMonthSlot, tx);

    // shiftMonthlyValues rewrites the offset and values slots, while adjustVisibleWindow rewrites
    // only the visible offset and length slots, so the two calls touch separate slots.
    shiftMonthlyValues(count, newTimeLevelProviderVersion, firstTimeLevelMonthIndex);
    adjustVisibleWindow(count, newTimeLevelProviderVersion, firstTimeLevelMonthIndex);
  }

  @Override
  public void removeFromIndex() {
    try {
      // Checking presence first makes a repeated call do nothing. snh returns its argument
      // unchanged, so the catch rethrows the same IllegalStateException.
      if (SummaIndexManager.current().getUserDefinedTimeRowIndex().isPresent(this)) {
        SummaIndexManager.current().getUserDefinedTimeRowIndex().remove(this);
      }
    } catch (IllegalStateException e) {
      throw snh(e);
    }
  }

  @Override
  public String toString() {
    Transaction tx = Transaction.current();
    // Shows the raw slot values, with the first month as its persistent integer and the values in
    // trimmed form.
    return "PersistentUserDefinedCalculationType{" +
        "currentFirstMonth=" + readSlot(firstMonthSlot, tx) +
        ", monthlyValues=" + readSlot(monthlyValuesSlot, tx) +
        ", offset=" + readSlot(offsetSlot, tx) +
        ", visibleOffset=" + readSlot(visibleOffsetSlot, tx) +
        ", visibleLength=" + readSlot(visibleLengthSlot, tx) +
        ", decimals=" + readSlot(decimalsSlot, tx) +
        ", periodAggregationType=" + readSlot(periodAggregationSlot, tx) +
        '}';
  }

  public void initByXMLElement(LNElement element) {
    Transaction tx = Transaction.current();
    // Reads the layout that fillXMLElement writes: one child named after this class, holding the
    // firstMonth, offset, MonthlyValue, visibleOffset, visibleLength, decimals and
    // periodAggregationType elements.
    LNElement child = element.getChild("PersistentUserDefinedCalculationType");

    try {
      // A missing child stops the restore with IllegalStateException before any slot is written.
      if (child == null) {
        throw new IllegalStateException("snh: error while recreating backup "
            + "in PersistentUserDefinedCalculationType::initByXMLElement: element is null");
      }
    } catch (IllegalStateException e) {
      throw snh(e);
    }
    writeSlot(XMLUtil.getInteger(child.getChild("firstMonth"), "month"), firstMonthSlot, tx);
    writeSlot(XMLUtil.getInteger(child.getChild("offset"), "arrayOffset"), offsetSlot, tx);

    // The MonthlyValue children are read in document order and stored as they are, without the
    // zero trimming that initFromSerializable applies. XML written by fillXMLElement already holds
    // the trimmed values.
    List<LNElement> monthlyValues = child.getChildren("MonthlyValue");
    long[] tmp = new long[monthlyValues.size()];
    try {
      for (int i = 0; i < monthlyValues.size(); i++) {
        tmp[i] = XMLUtil.getLong(monthlyValues.get(i).getValue("value"));
      }
    } catch (IllegalStateException e) {
      throw snh(e);
    }
    writeSlot(LNValueStorage.current()
            .putToArrayPoolIfAbsent(new ImmutableLongArray(tmp)),
        monthlyValuesSlot, tx);
    writeSlot(XMLUtil.getInteger(child.getChild("visibleOffset"), "months"), visibleOffsetSlot, tx);
    writeSlot(XMLUtil.getInteger(child.getChild("visibleLength"), "months"), visibleLengthSlot, tx);
    writeSlot(XMLUtil.getInteger(child.getChild("decimals"), "digits"), decimalsSlot, tx);

    LNElement periodAggregationType = child.getChild("periodAggregationType");
    try {
      // A missing periodAggregationType element throws IllegalArgumentException, but only after
      // the other slots have been written.
      if (periodAggregationType == null) {
        throw new IllegalArgumentException("snh: no periodAggregationType "
            + "parent found in backup, cannot recreate");
      }
    } catch (IllegalStateException e) {
      throw snh(e);
    }
    // The viewType attribute holds the persistent id that fillXMLElement writes through
    // getPersistentID.
    writeSlot(PeriodAggregationType.fromPersistentIdString(
        XMLUtil.getString(periodAggregationType, "viewType")), periodAggregationSlot, tx);

  }

  @Override
  protected void fillXMLElement(LNElement segment) {
    Transaction tx = Transaction.current();

    // The base class has already set javaClassName on segment. This method adds one nested element
    // under the name that initByXMLElement looks for.
    LNElement element = new LNElement("PersistentUserDefinedCalculationType");
    LNElement firstMonth = new LNElement("firstMonth");
    firstMonth.setAttribute("month", XMLUtil.toString((Integer) readSlot(firstMonthSlot, tx)));
    element.addChild(firstMonth);

    LNElement offset = new LNElement("offset");
    offset.setAttribute("arrayOffset", XMLUtil.toString((Integer) readSlot(offsetSlot, tx)));
    element.addChild(offset);

    // One MonthlyValue element is written for each stored value, in order. Only the trimmed values
    // are written, and their position is kept in the offset element.
    for (long value : ((ImmutableLongArray)
        readSlot(monthlyValuesSlot, tx)).getArrayClone()) {
      LNElement monthlyValue = new LNElement("MonthlyValue");
      monthlyValue.setAttribute("value", XMLUtil.toString(value));
      element.addChild(monthlyValue);
    }

    LNElement visibleOffset = new LNElement("visibleOffset");
    visibleOffset.setAttribute("months", XMLUtil.toString((Integer) readSlot(visibleOffsetSlot, tx)));
    element.addChild(visibleOffset);

    LNElement visibleLength = new LNElement("visibleLength");
    visibleLength.setAttribute("months", XMLUtil.toString((Integer) readSlot(visibleLengthSlot, tx)));
    element.addChild(visibleLength);

    LNElement decimals = new LNElement("decimals");
    decimals.setAttribute("digits", XMLUtil.toString((Integer) readSlot(decimalsSlot, tx)));
    element.addChild(decimals);

    LNElement periodAggregationType = new LNElement("periodAggregationType");
    periodAggregationType.setAttribute("viewType", XMLUtil.toString(
        ((PeriodAggregationType) readSlot(periodAggregationSlot, tx)).getPersistentID()));
    element.addChild(periodAggregationType);

    segment.addChild(element);
  }

  private void adjustVisibleWindow(final int count, final int newTimeLevelProviderVersion,
      final int firstTimeLevelMonthIndex) {
    Transaction tx = Transaction.current();

    // Adjust visible window.
    int end = newTimeLevelProviderVersion + firstTimeLevelMonthIndex + count;
    // end is the upper bound, newTimeLevelProviderVersion + firstTimeLevelMonthIndex + count.
    // visibleEnd is the old window end moved by count and capped at end.
    int visibleEnd = Math.min((Integer) readSlot(visibleOffsetSlot, tx)
        + (Integer) readSlot(visibleLengthSlot, tx) + count, end);
    // The visible offset is clamped to the range 0 to end - 1, and it is written before the length
    // is computed because the length is measured from it.
    writeSlot(Integer.valueOf(Math.min(Math.max((Integer) readSlot(visibleOffsetSlot, tx) + count, 0), end - 1)),
        visibleOffsetSlot, tx);
    // The new length is at most the old length and at least 1. Example: visible offset 3, length
    // 4, count -5, newTimeLevelProviderVersion 12, firstTimeLevelMonthIndex 0. Then end is 7,
    // visibleEnd is min(2, 7) = 2, the offset becomes max(-2, 0) = 0, and the length becomes
    // max(1, min(2, 4)) = 2.
    writeSlot(Integer.valueOf(Math.max(1, Math.min(visibleEnd - (Integer) readSlot(visibleOffsetSlot, tx), (Integer) readSlot(visibleLengthSlot, tx)))),
        visibleLengthSlot, tx);
  }

  private void shiftMonthlyValues(final int count, final int newTimeLevelProviderVersion,
      final int firstTimeLevelMonthIndex) {
    Transaction tx = Transaction.current();

    // Shift monthly values by count months.
    long[] values = ((ImmutableLongArray) readSlot(monthlyValuesSlot, tx)).getArrayClone();
    int currentEnd = values.length;
    // newStart is the offset moved by count. A negative newStart means that the first -newStart
    // values now fall before the start of the range.
    int newStart = (Integer) readSlot(offsetSlot, tx) + count;
    // newEnd is the number of values kept. It starts from the stored length, subtracts the values
    // cut at the front, and subtracts any amount by which the old offset plus the length passes
    // newTimeLevelProviderVersion + firstTimeLevelMonthIndex. Example: offset 2, 4 values, count
    // -3, newTimeLevelProviderVersion 10, firstTimeLevelMonthIndex 0. Then newStart is -1, the
    // last term is min(4, 0) = 0 and newEnd is 3, so the copy starts at index 1 and the offset
    // becomes 0.
    int newEnd = currentEnd
        + Math.min(newStart, 0)
        + Math.min(newTimeLevelProviderVersion - (Integer) readSlot(offsetSlot, tx) - values.length
            + firstTimeLevelMonthIndex, 0);

    long[] truncatedValues;
    // A newEnd of zero or less keeps no values, so the series becomes empty and the offset is
    // reset to 0.
    if (newEnd > 0) {
      truncatedValues = new long[newEnd];
      System.arraycopy(values, Math.max(-newStart, 0), truncatedValues, 0, newEnd);
      writeSlot(Integer.valueOf(Math.max(newStart, 0)), offsetSlot, tx);
    } else {
      truncatedValues = new long [0];
      writeSlot(Integer.valueOf(0), offsetSlot, tx);
    }
    writeSlot(LNValueStorage.current()
            .putToArrayPoolIfAbsent(new ImmutableLongArray(truncatedValues)),
        monthlyValuesSlot, tx);
  }

  /**
   * Gets an integer code for the aggregation type stored in the container, for
   * use in the corresponding value array
   *
   * @return the code for the aggregation type
   */
  private byte aggregationCode() {
    Transaction tx = Transaction.current();
    // The codes 100, 101 and 102 are what getValueArray passes to UserDefinedValueArray for SUM,
    // AVERAGE and LAST_VALUE.
    switch ((PeriodAggregationType) readSlot(periodAggregationSlot, tx)) {
      case SUM:
        return 100;
      case AVERAGE:
        return 101;
      case LAST_VALUE:
        return 102;
      default:
        throw new IllegalStateException("snh: Unknown PeriodAggregationType: "
            + readSlot(periodAggregationSlot, tx));
    }
  }

  // Converts the stored persistent month value back to a month
  private Month getFirstMonth() {
    Transaction tx = Transaction.current();
    return MonthFactory.createMonth((Integer) readSlot(firstMonthSlot, tx));
  }

  private void setTrimmedMonthlyValues(long[] values) {
    Transaction tx = Transaction.current();

    // Trailing zeros are trimmed first and then leading zeros, and start is stored as the offset.
    // Example: [0, 0, 5, 7, 0] gives end 4 and start 2, so [5, 7] is stored with offset 2. An
    // all-zero or empty input gives an empty array with offset 0. The start + 1 < end check keeps
    // start below end.
    int start = 0;
    int end = values.length;
    try {
      while (end > start && values[end - 1] == 0) {
        end--;
      }
      while (start + 1 < end && values[start] == 0) {
        start++;
      }
    }catch (IllegalStateException e) {
      throw snh(e);
    }
    writeSlot(Integer.valueOf(start), offsetSlot, tx);

    long[] tmp = Arrays.copyOfRange(values, start, end);
    writeSlot(LNValueStorage.current()
            .putToArrayPoolIfAbsent(new ImmutableLongArray(tmp)),
        monthlyValuesSlot, tx);
  }

  private long[] getMonthlyValuesFull() {
    Transaction tx = Transaction.current();
    try {
      // The result has one entry per month of the total range. The stored values are copied in
      // starting at offset, and every other entry stays 0. Example: with 24 months, offset 20 and
      // 3 values, entries 20 to 22 are filled.
      long[] result = new long[SummaRoot.current().getTimeLevelModel().getTotalTimeLevelMonthRange().getMonthCount()];
      System.arraycopy(((ImmutableLongArray) readSlot(monthlyValuesSlot, tx)).getArrayClone(), 0, result,
          (Integer) readSlot(offsetSlot, tx), ((ImmutableLongArray) readSlot(monthlyValuesSlot, tx)).getLength());
      return result;
    } catch (ArrayIndexOutOfBoundsException e) {
      // If offset plus the stored length passes the total month count, the failed copy is reported
      // as an IllegalArgumentException that names the allowed range.
      throw new IllegalArgumentException("Monthly values don't match; "
          + "maybe wrong time frame was used? "
          + "Values can only be in this interval: "
          + SummaRoot.current().getTimeLevelModel().getTotalTimeLevelMonthRange(), e);
    }
  }

  // Maps a slot number to its backing field; a number outside 0 to 6 throws IllegalStateException.
  public Object _ln_getFieldValue(final int slot) {
    switch (slot) {
      case 0:
        return currentFirstMonth;
      case 1:
        return truncatedMonthlyValues;
      case 2:
        return offset;
      case 3:
        return visibleOffset;
      case 4:
        return visibleLength;
      case 5:
        return decimals;
      case 6:
        return periodAggregationType;
    }
    throw new IllegalStateException("wrong index: " + slot);
  }

  // The value must match the slot's type: Integer for slots 0 and 2 to 5, ImmutableLongArray for
  // slot 1 and PeriodAggregationType for slot 6. Any other type throws ClassCastException, and a
  // null Integer fails when it is unboxed into its int field.
  public void _ln_setFieldValue(final int slot, final Object value) {
    switch (slot) {
      case 0:
        currentFirstMonth = (java.lang.Integer)value;
        return;
      case 1:
        truncatedMonthlyValues = (ImmutableLongArray)value;
        return;
      case 2:
        offset = (java.lang.Integer)value;
        return;
      case 3:
        visibleOffset = (java.lang.Integer)value;
        return;
      case 4:
        visibleLength = (java.lang.Integer)value;
        return;
      case 5:
        decimals = (java.lang.Integer)value;
        return;
      case 6:
        periodAggregationType = (PeriodAggregationType)value;
        return;
    }
    throw new IllegalStateException("wrong index: " + slot);
  }

  @Override
  public int _ln_getFieldCount() {
    return 7;
  }

  public String _ln_getFieldName(final int slot) {
    switch (slot) {
      case 0:
        return "currentFirstMonth";
      case 1:
        return "truncatedMonthlyValues";
      case 2:
        return "offset";
      case 3:
        return "visibleOffset";
      case 4:
        return "visibleLength";
      case 5:
        return "decimals";
      case 6:
        return "periodAggregationType";
    }
    throw new IllegalStateException("wrong index: " + slot);
  }

  public boolean _ln_isSwappedField(final int slot) {
    switch (slot) {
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
    }
    throw new IllegalStateException("wrong index: " + slot);
  }

  private Object readSlot(int slot, Transaction tx) {
    return _ln_getChangeManager(tx).getFieldValue(this,
        slot + 0, tx);
  }

  private void writeSlot(Object value, int slot, Transaction tx) {
    _ln_getChangeManager(tx).setFieldValue(this,
        slot + 0, value, tx);
  }

  // Swap data slots are numbered after the superclass's field count, whereas readSlot and
  // writeSlot use the slot number as it is.
  private Object readSwapSlot(int slot, Transaction tx) {
    return tx.readSwapData(this, slot + super._ln_getFieldCount());
  }

  private void writeSwapSlot(Object value, int slot, Transaction tx) {
    tx.writeSwapData(this, slot + super._ln_getFieldCount(), (Data) value);
  }

  /**
   * Creates a new {@code PersistentUserDefinedCalculationType} based on log.
   *
   * @param constructor the element with state changes
   */
  public PersistentUserDefinedCalculationType(final LogConstructorElement constructor) {
    super(constructor);
  }

  /**
   * Creates a new {@code PersistentUserDefinedCalculationType} based on snapshot.
   *
   * @param constructor the serialized element
   */
  public PersistentUserDefinedCalculationType(final InstanceConstructorElement constructor) {
    super(constructor);
  }

  // Returns the given exception unchanged so that it can be rethrown
  private static IllegalStateException snh(IllegalStateException e) {
    return e;
  }
}
