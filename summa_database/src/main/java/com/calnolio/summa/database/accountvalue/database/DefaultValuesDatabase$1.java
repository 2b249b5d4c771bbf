/*
 * Holds a reference to its DefaultValuesDatabase and rejects every update, since applyArrayToMap
 * always throws. The _ln_ accessors add one field, this$0, at index 2 after the two superclass
 * slots, report three fields in all, and throw IllegalStateException for any higher index. The
 * package constructor sets the database; the two public constructors pass their argument to the
 * superclass.
 */
package com.calnolio.summa.database.accountvalue.database;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.LongArray;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

/**
 * Empty enhanced value held by {@link DefaultValuesDatabase}; it can't be updated.
 */
public class DefaultValuesDatabase$1 extends SimpleEnhancedPersistentValue implements DefaultObjectGraphMember {

    /**
     * The owning database, exposed through the _ln_ accessors as field index 2 under the name
     * "this$0".
     */
    DefaultValuesDatabase this$0;
    private static int FIELD_INDEX_OUTER_DATABASE = 0;
    private static int FIELD_INDEX_UNUSED = 1;

    /**
     * DefaultValuesDatabase calls this from its own constructor with itself, so the database and
     * its empty value refer to each other.
     */
    DefaultValuesDatabase$1(DefaultValuesDatabase database) {
        super();
        this$0 = database;
    }

    @Override
    void applyArrayToMap(AdditionalValueSourceDataMap map, LongArray longArray, boolean isLoadedValue) {
        // Throws on every call, so the instance the database shares as its empty enhanced value
        // never takes in array data.
        throw new UnsupportedOperationException("empty enhanced value can't be updated!");
    }

    // indices below 2 belong to the superclass
    @Override
    public Object _ln_getFieldValue(int fieldIndex) {
        if (fieldIndex < 2) {
            return super._ln_getFieldValue(fieldIndex);
        }
        // Subtracting 2 turns the own field into local case 0: index 2 returns this$0, while index
        // 3 falls past the switch and throws.
        switch (fieldIndex - 2) {
            case 0: return this$0;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    @Override
    public void _ln_setFieldValue(int fieldIndex, Object data) {
        if (fieldIndex < 2) {
            super._ln_setFieldValue(fieldIndex, data);
            return;
        }
        switch (fieldIndex - 2) {
            case 0: this$0 = (DefaultValuesDatabase) data; return;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    @Override
    public int _ln_getFieldCount() {
        // The superclass's two fields plus this$0.
        return 3;
    }

    @Override
    public String _ln_getFieldName(int fieldIndex) {
        if (fieldIndex < 2) {
            return super._ln_getFieldName(fieldIndex);
        }
        switch (fieldIndex - 2) {
            case 0: return "this$0";
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    @Override
    public boolean _ln_isSwappedField(int fieldIndex) {
        if (fieldIndex < 2) {
            return super._ln_isSwappedField(fieldIndex);
        }
        switch (fieldIndex - 2) {
            case 0: return false;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    private Object readFieldValue(int fieldIndex, Transaction transaction) {
        // Adds 2 so local index 0 reaches the change manager as this$0's slot.
        return _ln_getChangeManager(transaction).getFieldValue(this, fieldIndex + 2, transaction);
    }

    private void writeFieldValue(Object value, int fieldIndex, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, fieldIndex + 2, value, transaction);
    }

    private Object readSwapFieldValue(int fieldIndex, Transaction tx) {
        // Swap slots are counted after the superclass's fields.
        return tx.readSwapData(this, fieldIndex + super._ln_getFieldCount());
    }

    private void writeSwapFieldValue(Object value, int fieldIndex, Transaction tx) {
        tx.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Neither public constructor sets this$0; it stays null until _ln_setFieldValue(2, ...)
     * assigns it.
     */
    public DefaultValuesDatabase$1(LogConstructorElement dummy) {
        super(dummy);
    }

    public DefaultValuesDatabase$1(InstanceConstructorElement dummy) {
        super(dummy);
    }

}
