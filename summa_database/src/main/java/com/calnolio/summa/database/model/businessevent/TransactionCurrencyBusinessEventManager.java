package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.Indexable;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.Iterator;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * Extent of a currency at a {@link BusinessEvent}
 * <p>
 * Counts the booking entries per {@link BusinessEvent} for one currency. Instances are registered in the
 * index of the {@link SummaIndexManager} and remove themselves from it when no entries remain.
 *
 * @see BusinessEvent
 */
public final class TransactionCurrencyBusinessEventManager extends DefaultPersistentObject implements Indexable, DefaultObjectGraphMember {

  /**
   * The currency
   */
  private TransactionCurrency transactionCurrency;

  /**
   * The participating business events with their entry counts
   */
  private PersistentMap<BusinessEvent, Integer> businessEventMap;

  // the following lines were generated
  private static int INDEX_ZERO = 0;
  private static int INDEX_ONE = 1;
  private static int INDEX_TWO = 2;

  public TransactionCurrencyBusinessEventManager(@NotNull TransactionCurrency transactionCurrency) {
    this.businessEventMap = new PersistentHashMap<>();
    this.transactionCurrency = transactionCurrency;
  }

  @Override
  public boolean isDeleted(@NotNull AbstractModelRoot root) {
    // A manager counts as deleted once the index no longer lists it under its currency. The check
    // is by identity, so an equal but different manager in the index does not keep this one alive.
    Iterator<TransactionCurrencyBusinessEventManager> txnCurrencyBusinessEventsIt = SummaIndexManager.current().
            getTransactionCurrencyBusinessEventManagerIndex().getElements(this.transactionCurrency);
    while (txnCurrencyBusinessEventsIt.hasNext()) {
      TransactionCurrencyBusinessEventManager manager = txnCurrencyBusinessEventsIt.next();
      if (manager == this) {
        return false;
      }
    }
    return true;
  }

  /**
   * Registers a new {@code BookingEntry} at the manager's {@code BusinessEvent}
   * <p>
   * The existing {@link BusinessEvent} will get updated
   *
   * @param entry The new {@code BookingEntry}
   */
  public void addEntry(@NotNull BookingEntry entry) {
    // Entries without a business event are not counted. An event not yet in the map starts at 1;
    // one counted 2 times becomes 3.
    if (entry.getBusinessEvent() != null) {
      Integer count = businessEventMap.get(entry.getBusinessEvent());
      count = (count != null ? count + 1 : 1);

      businessEventMap.put(entry.getBusinessEvent(), count);
    }
  }

  /**
   * Removes a {@code BookingEntry} from the manager's {@code BusinessEvent}
   *
   * @param entry The old {@code BookingEntry}
   */
  public void removeEntry(@NotNull BookingEntry entry) {
    if (entry.getBusinessEvent() != null) {
      int currentValue = businessEventMap.get(entry.getBusinessEvent()) - 1;
      // A count that reaches zero removes the key instead of storing 0. This keeps the map keys to
      // exactly the events with at least one entry, which getBusinessEvents relies on.
      if (currentValue != 0) {
        businessEventMap.put(entry.getBusinessEvent(), currentValue);
      } else {
        businessEventMap.remove(entry.getBusinessEvent());
      }
    }

    // This also runs when the entry had no business event. Once no events remain, the manager
    // leaves the index, and isDeleted then returns true.
    if (businessEventMap.isEmpty()) {
      // if there are no more referencing BookingEntries, remove this manager
      SummaIndexManager.current().getTransactionCurrencyBusinessEventManagerIndex().remove(this);
    }
  }

  @NotNull
  public Iterator<BusinessEvent> getBusinessEvents() {
    return businessEventMap.keySet().iterator();
  }

  // generated code
  public Object _ln_getFieldValue(int __index) {
    // Indexes 0 and 1 must stay aligned with _ln_setFieldValue, _ln_getFieldName and the count of
    // 2 from _ln_getFieldCount.
    switch (__index) {
      case 0:
        return transactionCurrency;
      case 1:
        return businessEventMap;
      default:
        throw new IllegalStateException("wrong index: " + __index);
    }
  }

  // generated code
  public void _ln_setFieldValue(int __index, Object __value) {
    switch (__index) {
      case 0:
        transactionCurrency = (TransactionCurrency) __value;
        return;
      case 1:
        businessEventMap = (PersistentMap<BusinessEvent, Integer>) __value;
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
        return "transactionCurrency";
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
    // Swap slots are numbered after the superclass's fields. Plain field slots use the index
    // unchanged.
    return _txn.readSwapData(this, _fieldId + super._ln_getFieldCount());
  }

  // generated code
  private void writeSwapValue(Object _value, int _fieldId, Transaction _txn) {
    _txn.writeSwapData(this, _fieldId + super._ln_getFieldCount(), (Data) _value);
  }

  // generated code
  public TransactionCurrencyBusinessEventManager(LogConstructorElement _logData) {
    super(_logData);
  }

  // generated code
  public TransactionCurrencyBusinessEventManager(InstanceConstructorElement _instance_data) {
    super(_instance_data);
  }
}
