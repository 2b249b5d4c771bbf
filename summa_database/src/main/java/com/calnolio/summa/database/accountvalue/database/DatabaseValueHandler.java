/*
 * Sends account-value writes to two storers and reads technical value arrays out of a value
 * storage. For cacheable keys the read goes to the saldo-switch database, and for all other keys
 * it goes to the plain value database. One shared static instance serves both paths.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.accountvalue.TechnicalValueArray;

import java.util.Map;

import ln.imdb.Revision;
import ln.imdb.persistent.LongArray;

public class DatabaseValueHandler implements ValueReader {
    private static DatabaseValueHandler instance = new DatabaseValueHandler();

    public static DatabaseValueHandler getInstance() {
        return instance;
    }

    public void storeAccountValueUpdate(ValueStoreContext context, ValueUpdateKey valueUpdateKey,
            Map<EnhancedValueKey, LongArray> map4values, PersistentValueUpdater2 persistentValueUpdater2) {
        // The same context, key, value map and updater go first to PersistentValueUpdater and then
        // to AccountValueStorer, in this fixed order.
        PersistentValueUpdater.getInstance().storeAccountValueUpdate(context, valueUpdateKey, map4values,
                persistentValueUpdater2);
        AccountValueStorer.getInstance().storeAccountValueUpdate(context, valueUpdateKey, map4values,
                persistentValueUpdater2);
    }

    @Override
    public TechnicalValueArray getValue(MutableValueKey key, LNValueStorage valueStorage, Revision snapshotRevision) {
        return lookupValue(key, valueStorage);
    }

    public TechnicalValueArray getValueFromDatabase(MutableValueKey key) {
        // Reads from the storage returned by LNValueStorage.current(), where getValue takes its
        // storage from the caller.
        return lookupValue(key, LNValueStorage.current());
    }

    private TechnicalValueArray lookupValue(MutableValueKey key, LNValueStorage valueStorage) {
        // The key's isCacheable flag alone decides the database, so the same key read through
        // either public method lands in the same database.
        ValuesDatabase database = key.isCacheable() ? valueStorage.getSaldoSwitchValueDatabase() : valueStorage.getValueDatabase();
        return database.getTechnicalValueArray(key);
    }

}
