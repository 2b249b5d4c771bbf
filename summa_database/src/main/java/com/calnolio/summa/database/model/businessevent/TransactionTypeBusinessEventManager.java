package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.Indexable;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;

import java.util.Iterator;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

/**
 * Extent of a {@link TransactionType} at a {@link BusinessEvent}
 * <p>
 * Counts the booking entries per {@link BusinessEvent} for one transaction type.
 *
 * @see BusinessEvent
 * @see TransactionType
 */
public class TransactionTypeBusinessEventManager extends DefaultPersistentObject implements Indexable, DefaultObjectGraphMember {

  /**
   * The Transactiontype
   */
  private TransactionType transactionType;

  /**
   * The participating business events
   */
  private PersistentMap<BusinessEvent, Integer> businessEventMap;

  // the following lines were generated
  private static int INDEX_ZERO = 0;
  private static int INDEX_ONE = 1;
  private static int INDEX_TWO = 2;

  public TransactionTypeBusinessEventManager(TransactionType _transactionType) {
    this.businessEventMap = new PersistentHashMap<>();
    this.transactionType = _transactionType;
  }

  @Override
  public boolean isDeleted(AbstractModelRoot root) {
    // Deleted means this manager is no longer listed in the index under its transaction type. The
    // test uses identity, not equals.
    Iterator<TransactionTypeBusinessEventManager> txnCurrencyBusinessEventsIt = SummaIndexManager.current().
            getTransactionTypeBusinessEventManagerIndex().getElements(this.transactionType);
    while (txnCurrencyBusinessEventsIt.hasNext()) {
      TransactionTypeBusinessEventManager manager = txnCurrencyBusinessEventsIt.next();
      if (manager == this) {
        return false;
      }
    }
    return true;
  }

  /**
   * Registers a new {@code BookingEntry} at the manager's {@code BusinessEvent}
   * <p>
   * If there is a {@link BusinessEvent} on the BookingEntry, its count will get updated
   *
   * @param _newEntry The new {@code BookingEntry}
   */
  public void addEntry(BookingEntry _newEntry) {
    // Entries without a business event leave the counts untouched. The first entry for an event
    // stores 1, and each further one adds 1, so 4 becomes 5.
    if (_newEntry.getBusinessEvent() != null) {
      Integer count = businessEventMap.get(_newEntry.getBusinessEvent());
      count = (count != null ? count + 1 : 1);

      businessEventMap.put(_newEntry.getBusinessEvent(), count);
    }
  }

  /**
   * Removes a {@code BookingEntry} from the manager's {@code BusinessEvent}
   *
   * @param _oldEntry The old {@code BookingEntry}
   */
  public void removeEntry(BookingEntry _oldEntry) {
    if (_oldEntry.getBusinessEvent() != null) {
      int currentValue = businessEventMap.get(_oldEntry.getBusinessEvent()) - 1;
      // At zero the key is removed rather than kept with 0. getBusinessEvents then lists only
      // events that still have entries.
      if (currentValue != 0) {
        businessEventMap.put(_oldEntry.getBusinessEvent(), currentValue);
      } else {
        businessEventMap.remove(_oldEntry.getBusinessEvent());
      }
    }

    // This is checked after every removal, including entries without a business event. An empty
    // map takes the manager out of the type index, so isDeleted turns true.
    if (businessEventMap.isEmpty()) {
      // if there are no more referencing BookingEntries, remove this manager
      SummaIndexManager.current().getTransactionTypeBusinessEventManagerIndex().remove(this);
    }
  }

  public Iterator<BusinessEvent> getBusinessEvents() {
    return this.businessEventMap.keySet().iterator();
  }

  // generated code
  public Object _ln_getFieldValue(int __index) {
    // The field indexes here must match _ln_setFieldValue, _ln_getFieldName and _ln_getFieldCount.
    switch (__index) {
      case 0:
        return this.transactionType;
      case 1:
        return this.businessEventMap;
      default:
        throw new IllegalStateException("wrong index: " + __index);
    }
  }

  // generated code
  public void _ln_setFieldValue(int __index, Object __value) {
    switch (__index) {
      case 0:
        this.transactionType = (TransactionType) __value;
        return;
      case 1:
        this.businessEventMap = (PersistentMap<BusinessEvent, Integer>) __value;
        return;
      default:
        throw new IllegalStateException("wrong index: " + __index);
    }
  }

  // generated code
  @Override
  public int _ln_getFieldCount() {
    return 2;
  }

  // generated code
  public String _ln_getFieldName(int __index) {
    switch (__index) {
      case 0:
        return "transactionType";
      case 1:
        return "businessEventMap";
      default:
        throw new IllegalStateException("wrong index: " + __index);
    }
  }

  // generated code
  public boolean _ln_isSwappedField(int __index) {
    switch (__index) {
      case 0:
        return false;
      case 1:
        return false;
      default:
        throw new IllegalStateException("wrong index: " + __index);
    }
  }

  // generated code
  private Object readFieldValue(int _fieldId, Transaction txn) {
    return _ln_getChangeManager(txn).getFieldValue(this, _fieldId + 0, txn);
  }

  // generated code
  private void writeFieldValue(Object _value, int _fieldId, Transaction txn) {
    _ln_getChangeManager(txn).setFieldValue(this, _fieldId + 0, _value, txn);
  }

  // generated code
  private Object readSwapValue(int _fieldId, Transaction _txn) {
    // Swap data is addressed after the superclass's field slots. Field values use the index as is.
    return _txn.readSwapData(this, _fieldId + super._ln_getFieldCount());
  }

  // generated code
  private void writeSwapValue(Object _value, int _fieldId, Transaction _txn) {
    _txn.writeSwapData(this, _fieldId + super._ln_getFieldCount(), (Data) _value);
  }

  // generated code
  public TransactionTypeBusinessEventManager(LogConstructorElement _logData) {
    super(_logData);
  }

  // generated code
  public TransactionTypeBusinessEventManager(InstanceConstructorElement _instance_data) {
    super(_instance_data);
  }
}
