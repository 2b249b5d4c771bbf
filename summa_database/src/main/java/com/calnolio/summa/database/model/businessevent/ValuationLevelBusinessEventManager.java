/*
 * Keeps, for one valuation level, a count of booking entries per business event, so callers can
 * list the business events using that level or ask whether any belongs to a given time level and
 * financial area. addEntry and removeEntry are expected in matching pairs for the same entry.
 * removeEntry decrements the count, drops a business event at zero, and takes the manager out of
 * the SummaIndexManager's valuation-level index once the map is empty, which isDeleted then
 * reports. The _ln_ methods expose the two fields to the persistence layer by index.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.Indexable;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;

import java.util.Iterator;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

public class ValuationLevelBusinessEventManager extends DefaultPersistentObject implements Indexable, DefaultObjectGraphMember {

  /**
   * The valuation level
   */
  private ValuationLevel valuationLevel;

  /**
   * The participating business events
   */
  private PersistentMap<BusinessEvent, Integer> businessEventMap;

  // the following lines were generated
  private static int INDEX_ZERO = 0;
  private static int INDEX_ONE = 1;
  private static int INDEX_TWO = 2;

  public ValuationLevelBusinessEventManager(ValuationLevel _valuationLevel) {
    this.businessEventMap = new PersistentHashMap<>();
    this.valuationLevel = _valuationLevel;
  }

  /**
   * Deletion is not a stored flag: the manager counts as deleted once it is no longer among the
   * index elements for its valuation level, compared by identity rather than equals.
   */
  @Override
  public boolean isDeleted(AbstractModelRoot root) {
    Iterator<ValuationLevelBusinessEventManager> valuationLevelBusinessEventManagerIt = SummaIndexManager.current().
            getValuationLevelBusinessEventManagerIndex().getElements(this.valuationLevel);
    while (valuationLevelBusinessEventManagerIt.hasNext()) {
      ValuationLevelBusinessEventManager manager = valuationLevelBusinessEventManagerIt.next();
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
   * @param _newEntry The new {@code BookingEntry}
   */
  public void addEntry(BookingEntry _newEntry) {
    // Entries without a business event are not counted, so removing them later only triggers the
    // emptiness check in removeEntry.
    if (_newEntry.getBusinessEvent() != null) {
      Integer count = this.businessEventMap.get(_newEntry.getBusinessEvent());
      // Example: the first entry for an event stores 1, the third stores 3.
      count = (count != null?count + 1:1);

      this.businessEventMap.put(_newEntry.getBusinessEvent(), count);
    }
  }

  /**
   * Removes a {@code BookingEntry} from the manager's {@code BusinessEvent}
   *
   * @param _oldEntry The old {@code BookingEntry}
   */
  public void removeEntry(BookingEntry _oldEntry) {
    if (_oldEntry.getBusinessEvent() != null) {
      Integer count = this.businessEventMap.get(_oldEntry.getBusinessEvent());
      // An entry whose business event was never counted here raises a descriptive error instead of
      // failing on unboxing a null count.
      if (count == null) {
        throw new IllegalArgumentException("EntryExtent: " + _oldEntry.getValuationLevel() + ", " + _oldEntry.getBusinessEvent() + ", " + _oldEntry.getTimeLevel() + ", " + _oldEntry.getBusinessEvent().getFinancialArea() + " not found!");
      }
      int currentValue = count - 1;
      // Example: a stored count of 2 becomes 1 and is written back; a count of 1 reaches 0 and the
      // key is removed, so the map never holds zero counts.
      if (currentValue != 0) {
        this.businessEventMap.put(_oldEntry.getBusinessEvent(), currentValue);
      } else {
        this.businessEventMap.remove(_oldEntry.getBusinessEvent());
      }
    }

    // Runs even when the entry had no business event, so any removeEntry call on a manager without
    // counts drops it from the index.
    if (this.businessEventMap.isEmpty()) {
      // if there are no more referencing BookingEntries, remove this manager
      SummaIndexManager.current().getValuationLevelBusinessEventManagerIndex().remove(this);
    }
  }

  /**
   * Scans every counted business event and returns true at the first that matches both the time
   * level and the financial area by equals; an empty map gives false.
   */
  public boolean containsEntries(TimeLevel timeLevel, FinancialArea financialArea) {
    for (BusinessEvent businessEvent : businessEventMap.keySet()) {
      if (businessEvent.getTimeLevel().equals(timeLevel) && businessEvent.getFinancialArea().equals(financialArea)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each business event appears once, whatever its count.
   */
  public Iterator<BusinessEvent> getBusinessEvents() {
    return this.businessEventMap.keySet().iterator();
  }

  // generated code
  public Object _ln_getFieldValue(int __index) {
    // Index 0 is the valuation level and 1 the map; this order must match _ln_setFieldValue,
    // _ln_getFieldName and the field count of 2.
    switch (__index) {
      case 0:
        return this.valuationLevel;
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
        this.valuationLevel = (ValuationLevel) __value;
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
        return "valuationLevel";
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
    // Swap data ids are offset by the superclass field count, while plain field ids in
    // readFieldValue and writeFieldValue use no offset.
    return _txn.readSwapData(this, _fieldId + super._ln_getFieldCount());
  }

  // generated code
  private void writeSwapValue(Object _value, int _fieldId, Transaction _txn) {
    _txn.writeSwapData(this, _fieldId + super._ln_getFieldCount(), (Data) _value);
  }

  // generated code
  public ValuationLevelBusinessEventManager(LogConstructorElement _logData) {
    super(_logData);
  }

  // generated code
  public ValuationLevelBusinessEventManager(InstanceConstructorElement _instance_data) {
    super(_instance_data);
  }
}
