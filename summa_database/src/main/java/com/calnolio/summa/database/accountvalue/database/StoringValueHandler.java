/*
 * Contract for handlers that write an account value update through a store context and updater,
 * plus an aggregate type enum.
 */
package com.calnolio.summa.database.accountvalue.database;

public interface StoringValueHandler {

    enum AggregateType {
        VALUE_HOLDER,
        CONSOLIDATABLE,
        CONSOLIDATABLE_HIERARCHY,
        LEGAL_ENTITY_PARTNER
    }

    void storeAccountValueUpdate(ValueStoreContext storeContext, InnerAccountValueUpdate accountValueUpdate, PersistentValueUpdater2 valueUpdater);
}
