/*
 * Holds one Excel planning column as a persistent object: the sheet column index, a day, a
 * periodicity held as an int from 1 to 9, and an optional transaction type. Each getter and each
 * mutator goes through the current Transaction's change manager by field index rather than
 * touching the Java fields directly. The Java fields are only reached by the persistence layer
 * through the _ln_ accessors. Instances are built either from a container column or from XML, and
 * toXMLElement writes the attributes that initFromXML reads back.
 */
package com.calnolio.summa.database.model.excel;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.shared.container.ExcelBEContainer;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_encode.Encodings;
import ln.base_log.Logger;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public class ExcelPlanningBEColumn extends DefaultPersistentObject implements DefaultObjectGraphMember {
  private Date persistentDay;
  private int periodicity;
  private TransactionType transactionType;
  private int excelSheetColumnIndex;

  /**
   * These indices must match the case numbers in the _ln_ accessors, where 0 is
   * excelSheetColumnIndex and 3 is transactionType; RESERVED_FIELD_INDEX evaluates to 4 and serves
   * as the field count.
   */
  private static int COLUMN_INDEX_FIELD = 0;
  private static int PERSISTENT_DAY_FIELD = COLUMN_INDEX_FIELD + 1;
  private static int PERIODICITY_FIELD = PERSISTENT_DAY_FIELD + 1;
  private static int TRANSACTION_TYPE_FIELD = PERIODICITY_FIELD + 1;
  private static int RESERVED_FIELD_INDEX = TRANSACTION_TYPE_FIELD + 1;

  /**
   * Creates a column from the given container column.
   */
  ExcelPlanningBEColumn(ExcelBEContainer.Column col) {
    // Each write is recorded in the current transaction, so construction must run while a
    // transaction is active.
    Transaction tx = Transaction.current();
    writeField(col.getExcelSheetColumnIndex(), COLUMN_INDEX_FIELD, tx);
    writeField(col.getDay(), PERSISTENT_DAY_FIELD, tx);
    writeField(col.getPeriodicity(), PERIODICITY_FIELD, tx);
    // Without a transaction type in the container, the field is not written here.
    if (col.getTransactionType() != null) {
      // Stores the object resolved by its object ID through IdentifiableManager, not the
      // container's own transaction type object.
      writeField((TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
          col.getTransactionType().getObjectID()), TRANSACTION_TYPE_FIELD, tx);
    }
  }

  /**
   * Creates a column from its XML element.
   */
  ExcelPlanningBEColumn(LNElement col) {
    initFromXML(col);
  }

  Date getPersistentDay() {
    Transaction tx = Transaction.current();
    return (Date) readField(PERSISTENT_DAY_FIELD, tx);
  }

  /**
   * The Integer cast unboxes, so a field that was never written makes this throw a
   * NullPointerException.
   */
  int getPeriodicity() {
    Transaction tx = Transaction.current();
    return (Integer) readField(PERIODICITY_FIELD, tx);
  }

  TransactionType getTransactionType() {
    Transaction tx = Transaction.current();
    return (TransactionType) readField(TRANSACTION_TYPE_FIELD, tx);
  }

  int getExcelSheetColumnIndex() {
    Transaction tx = Transaction.current();
    return (Integer) readField(COLUMN_INDEX_FIELD, tx);
  }

  // ----------------------------------
  // Lazy Modifiers
  // ----------------------------------

  boolean clearDefaultTransactionType(TransactionCategory defaultTransactionCateorgy) {
    // Returns true only when a default transaction type was set and is now cleared; a null or
    // non-default type leaves the field unchanged and returns false.
    Transaction tx = Transaction.current();
    if (readField(TRANSACTION_TYPE_FIELD, tx) == null
        || ((TransactionType) readField(TRANSACTION_TYPE_FIELD, tx)).isDefaultTransactionType() == false) {
      return false;
    }
    else {
      writeField(null, TRANSACTION_TYPE_FIELD, tx);
      return true;
    }
  }

  // ----------------------------------
  // XML
  // ----------------------------------

  LNElement toXMLElement(String tagName) {
    // Emits bookingDate, periodicity, columnIndex and, only when a transaction type is set,
    // transactionTypeOID.
    Transaction tx = Transaction.current();
    LNElement col = new LNElement(tagName);
    col.setAttribute("bookingDate", Encodings.encodeToXML((Date) readField(PERSISTENT_DAY_FIELD, tx)));
    // Stored periodicity 6, for example, is written as "fq" and read back by periodicityFromCode
    // as 6.
    col.setAttribute("periodicity", XMLUtil.toString(periodicityToCode((Integer) readField(PERIODICITY_FIELD, tx))));
    col.setAttribute("columnIndex", XMLUtil.toString((Integer) readField(COLUMN_INDEX_FIELD, tx)));
    if ((TransactionType) readField(TRANSACTION_TYPE_FIELD, tx) != null) {
      col.setAttribute("transactionTypeOID",
          XMLUtil.toString(((TransactionType) readField(TRANSACTION_TYPE_FIELD, tx)).getObjectID()));
    }
    return col;
  }


  private void initFromXML(LNElement col) {
    Transaction tx = Transaction.current();
    // The integer bookingDay attribute takes precedence over bookingDate; toXMLElement writes only
    // bookingDate, so its own output always takes the else branch.
    if (XMLUtil.containsAttribute(col, "bookingDay")) {
      int bookingDay = XMLUtil.getInteger(col, "bookingDay");
      writeField(LisaTimeLegacyUtil.decodeDayToDate(bookingDay), PERSISTENT_DAY_FIELD, tx);
    }
    else {
      Date bookingDate = (Date) Encodings.decodeFromXML(XMLUtil.getString(col, "bookingDate"));
      writeField(bookingDate, PERSISTENT_DAY_FIELD, tx);
    }
    // A missing or empty periodicity attribute becomes 1 in periodicityFromCode.
    writeField(periodicityFromCode(XMLUtil.getString(col, "periodicity")), PERIODICITY_FIELD, tx);
    writeField(XMLUtil.getInteger(col, "columnIndex"), COLUMN_INDEX_FIELD, tx);
    // Legacy transaction type OIDs are reset to null
    if (XMLUtil.getLong(col, "transactionTypeOID") != 0) {
      // A zero OID counts as having no transaction type, so the field is left unwritten.
      long transactionTypeOID = XMLUtil.getLong(col, "transactionTypeOID");
      // These two OIDs are treated as legacy and are stored as null instead of being resolved.
      if (transactionTypeOID == 1503 || transactionTypeOID == 1502) {
        writeField(null, TRANSACTION_TYPE_FIELD, tx);
        Logger.fatal(Text.safeValueOf("Legacy TransactionType Object of OID '" + transactionTypeOID
            + "' detected in ExcelPlanningBEColumn. Resetted transactionType to null!"));
        return;
      }
      // Resolves the OID through the restore context of the XML being read.
      writeField((TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException(col, "transactionTypeOID"),
          TRANSACTION_TYPE_FIELD, tx);
    }
  }

  /**
   * Converts the given periodicity into its XML code.
   */
  private String periodicityToCode(int periodicity) {
    // Inverse of periodicityFromCode; any value outside 1 to 9 throws, so toXMLElement fails on an
    // unset or out-of-range periodicity.
    switch (periodicity) {
      case 1:
        return "d";
      case 2:
        return "q";
      case 3:
        return "t";
      case 4:
        return "s";
      case 5:
        return "y";
      case 6:
        return "fq";
      case 7:
        return "ft";
      case 8:
        return "fs";
      case 9:
        return "fy";
    }
    throw new IllegalStateException("should not happen:" + periodicity);
  }

  /**
   * Converts the given XML code into a periodicity; a missing code yields 1.
   */
  private int periodicityFromCode(String code) {
    if (code == null || code.length() == 0)
      return 1;
    if (code.equals("d"))
      return 1;
    if (code.equals("q"))
      return 2;
    if (code.equals("t"))
      return 3;
    if (code.equals("s"))
      return 4;
    if (code.equals("y"))
      return 5;
    if (code.equals("fq"))
      return 6;
    if (code.equals("ft"))
      return 7;
    if (code.equals("fs"))
      return 8;
    if (code.equals("fy"))
      return 9;

    // An unrecognised non-empty code aborts the XML restore.
    throw new IllegalStateException("should not happen:" + code);
  }

  /**
   * Returns the raw Java field for the persistence layer, bypassing the transaction; index 0 boxes
   * the int column index.
   */
  public Object _ln_getFieldValue(int index) {
    switch (index) {
      case 0:
        return excelSheetColumnIndex;
      case 1:
        return persistentDay;
      case 2:
        return periodicity;
      case 3:
        return transactionType;
    }
    throw new IllegalStateException("wrong index: " + index);
  }

  /**
   * The casts unbox, so a null value for index 0 or 2 throws a NullPointerException.
   */
  public void _ln_setFieldValue(int index, Object value) {
    switch (index) {
      case 0:
        excelSheetColumnIndex = (Integer) value;
        return;
      case 1:
        persistentDay = (Date) value;
        return;
      case 2:
        periodicity = (Integer) value;
        return;
      case 3:
        transactionType = (TransactionType) value;
        return;
    }

    throw new IllegalStateException("wrong index: " + index);
  }

  @Override
  public int _ln_getFieldCount() {
    return RESERVED_FIELD_INDEX;
  }

  public String _ln_getFieldName(int index) {
    switch (index) {
      case 0:
        return "excelSheetColumnIndex";
      case 1:
        return "persistentDay";
      case 2:
        return "periodicity";
      case 3:
        return "transactionType";
    }
    throw new IllegalStateException("wrong index: " + index);
  }

  /**
   * None of the four fields uses swap storage.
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
    }
    throw new IllegalStateException("wrong index: " + index);
  }

  /**
   * Persistent fields of this class start at index 0 of the change manager's field table.
   */
  private Object readField(int index, Transaction tx) {
    return _ln_getChangeManager(tx).getFieldValue(this, index + 0, tx);
  }

  private void writeField(Object value, int index, Transaction tx) {
    _ln_getChangeManager(tx).setFieldValue(this, index + 0, value, tx);
  }

  /**
   * Swap data indices are offset by the superclass field count.
   */
  private Object readSwapField(int index, Transaction tx) {
    return (Object) tx.readSwapData(this, index + super._ln_getFieldCount());
  }

  private void writeSwapField(Object value, int index, Transaction tx) {
    tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
  }

  /**
   * These constructors hand restoration to the superclass and do not run initFromXML or the
   * container copy.
   */
  public ExcelPlanningBEColumn(LogConstructorElement element) {
    super(element);
  }

  public ExcelPlanningBEColumn(InstanceConstructorElement element) {
    super(element);
  }

}
