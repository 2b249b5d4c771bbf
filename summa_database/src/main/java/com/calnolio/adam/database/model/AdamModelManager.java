/*
 * Holds the application's model objects and a persistent counter for unique IDs, all stored as
 * indexed fields of one persistent object. The first constructor builds each model with a fixed
 * numeric argument and stores the starting ID through the current transaction. incAndGetUniqueID
 * and getLastUniqueID read and write the counter through the transaction's change manager, so the
 * values they see belong to Transaction.current(). The _ln_ methods expose fields 0 to 5 by index,
 * name and swap flag for the persistence layer, and the *_INDEX constants must stay in step with
 * their switch cases.
 */
package com.calnolio.adam.database.model;

import com.calnolio.adam.database.model.develop.SimpleCategoryModel;
import com.calnolio.adam.database.model.numberedelement.NumberedElementModel;
import com.calnolio.adam.database.model.project.ExpenseCategoryModel;
import com.calnolio.adam.database.model.sales.FlagModel;
import com.calnolio.adam.database.model.translation.SourceCodeStringManager;
import com.calnolio.adam.database.util.AdamEMailNotificationHandler;
import com.calnolio.sarah.database.task.EMailNotificationHandler;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

/**
 * the Adam ModelManager container
 */
@Persistent public class AdamModelManager extends DefaultPersistentObject implements DefaultObjectGraphMember {
  private SourceCodeStringManager sourceCodeStringManager;
  private ExpenseCategoryModel expenseCategoryModel;
  private FlagModel flagModel;
  private SimpleCategoryModel simpleCategoryModel;
  private NumberedElementModel numberedElementModel;
  /**
   * Counter behind incAndGetUniqueID; the methods in this class read and write it through the
   * change manager at LAST_UNIQUE_ID_INDEX, not by this field directly.
   */
  private int lastUniqueID;

  private static int SOURCE_CODE_STRING_MANAGER_INDEX = 0;
  private static int EXPENSE_CATEGORY_MODEL_INDEX = 1;
  private static int FLAG_MODEL_INDEX = 2;
  private static int SIMPLE_CATEGORY_MODEL_INDEX = 3;
  private static int NUMBERED_ELEMENT_MODEL_INDEX = 4;
  private static int LAST_UNIQUE_ID_INDEX = 5;
  private static int SPARE_INDEX = 6;

  /**
   * Needs an active transaction, because the starting ID is written through Transaction.current();
   * firstUniqueID is the value getLastUniqueID returns until the first increment.
   */
  public AdamModelManager(int firstUniqueID) {
    Transaction txn = Transaction.current();
    this.sourceCodeStringManager = new SourceCodeStringManager(5200L);
    this.expenseCategoryModel = new ExpenseCategoryModel(5400L);
    this.flagModel = new FlagModel(5500L);
    this.simpleCategoryModel = new SimpleCategoryModel(5600L);
    this.numberedElementModel = new NumberedElementModel(5800L);
    writeField(firstUniqueID, LAST_UNIQUE_ID_INDEX, txn);
  }

  public SourceCodeStringManager getSourceCodeStringManager() {
    return sourceCodeStringManager;
  }

  public ExpenseCategoryModel getExpenseCategoryModel() { return expenseCategoryModel;}

  public FlagModel getFlagModel() {
    return flagModel;
  }

  public SimpleCategoryModel getSimpleCategoryModel() {
    return simpleCategoryModel;
  }

  /**
   * Returns a new handler instance on every call rather than a stored field.
   */
  public EMailNotificationHandler getEMailNotificationHandler() {
    return new AdamEMailNotificationHandler();
  }

  public NumberedElementModel getNumberedElementModel() {
    return numberedElementModel;
  }

  /**
   * Throws IllegalStateException once the counter equals Integer.MAX_VALUE, so the int never wraps
   * to a negative ID. Example: a stored value of 41 writes and returns 42, and the next call
   * returns 43.
   */
  public int incAndGetUniqueID() {
    Transaction txn = Transaction.current();
    if ((Integer) readField(LAST_UNIQUE_ID_INDEX, txn) == Integer.MAX_VALUE) {
      throw new IllegalStateException("cannot increment further since maximum value is reached");
    }
    int newUniqueID = (Integer) readField(LAST_UNIQUE_ID_INDEX, txn) + 1;
    writeField(newUniqueID, LAST_UNIQUE_ID_INDEX, txn);
    return newUniqueID;
  }

  public int getLastUniqueID() {
    Transaction txn = Transaction.current();
    return (Integer) readField(LAST_UNIQUE_ID_INDEX, txn);
  }

  /**
   * Constructor used by the persistence layer; it sets no fields here and leaves them to be filled
   * by index through _ln_setFieldValue.
   */
  public AdamModelManager(LogConstructorElement logConstructorElement) {
    super(logConstructorElement);
  }

  public AdamModelManager(InstanceConstructorElement instanceConstructorElement) {
    super(instanceConstructorElement);
  }


  /**
   * Returns the raw Java field for index i, using the same numbering as the *_INDEX constants; any
   * index outside 0 to 5 throws IllegalStateException.
   */
  public Object _ln_getFieldValue(int i) {
    try {
      switch (i) {
        case 0:
          return sourceCodeStringManager;
        case 1:
          return expenseCategoryModel;
        case 2:
          return flagModel;
        case 3:
          return simpleCategoryModel;
        case 4:
          return numberedElementModel;
        case 5:
          return lastUniqueID;
        default:
          throw new IllegalStateException("wrong index: " + i);
      }
    }
    catch (IllegalStateException ex) {
      throw passThrough(ex);
    }
  }



  /**
   * Assigns by index with a cast, so a value of the wrong type for that slot throws
   * ClassCastException; index 5 unboxes an Integer, so null there throws NullPointerException.
   */
  public void _ln_setFieldValue(int i, Object o) {
    try {
      switch (i) {
        case 0:
          sourceCodeStringManager = (SourceCodeStringManager) o;
          return;
        case 1:
          expenseCategoryModel = (ExpenseCategoryModel) o;
          return;
        case 2:
          flagModel = (FlagModel) o;
          return;
        case 3:
          simpleCategoryModel = (SimpleCategoryModel) o;
          return;
        case 4:
          numberedElementModel= (NumberedElementModel) o;
          return;
        case 5:
          lastUniqueID = (Integer) o;
          return;
        default:
          throw new IllegalStateException("wrong index: " + i);
      }
    }
    catch (IllegalStateException ex) {
      throw passThrough(ex);
    }
  }


  @Override
  public int _ln_getFieldCount() {
    // Must equal the number of cases handled in the _ln_ switches (0 to 5).
    return 6;
  }


  public String _ln_getFieldName(int i) {
    try {
      switch (i) {
        case 0:
          return "sourceCodeStringManager";
        case 1:
          return "expenseCategoryModel";
        case 2:
          return "flagModel";
        case 3:
          return "simpleCategoryModel";
        case 4:
          return "numberedElementModel";
        case 5:
          return "lastUniqueID";
        default:
          throw new IllegalStateException("wrong index: " + i);
      }
    }
    catch (IllegalStateException ex) {
      throw passThrough(ex);
    }
  }


  /**
   * No field of this class is marked as swapped.
   */
  public boolean _ln_isSwappedField(int i) {
    try {
      switch (i) {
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
        default:
          throw new IllegalStateException("wrong index: " + i);
      }
    }
    catch (IllegalStateException ex) {
      throw passThrough(ex);
    }
  }


  /**
   * Reads go through the transaction's change manager, so a value written earlier in the same
   * transaction is the one returned.
   */
  private Object readField(int i, Transaction txn) {
    return _ln_getChangeManager(txn).getFieldValue(this, i, txn);
  }

  private void writeField(Object value, int i, Transaction txn) {
    _ln_getChangeManager(txn).setFieldValue(this, i, value, txn);
  }

  private Object readSwappedField(int i, Transaction txn) {
    return txn.readSwapData(this, i + super._ln_getFieldCount());
  }

  private void writeSwappedField(Object value, int i, Transaction txn) {
    txn.writeSwapData(this, i + super._ln_getFieldCount(), (Data) value);
  }

  /**
   * Returns the same exception unchanged, so each catch block rethrows exactly what the switch
   * threw.
   */
  private static IllegalStateException passThrough(IllegalStateException ex) {
    return ex;
  }

}
