/*
 * Holds one stored run of long values as the leaf of an EnhancedPersistentValue: an immutable
 * array plus the offset that reads, sums and diffs use with it. The hand-written methods read and
 * write both fields through the current transaction's change manager via getField and setField. A
 * missing or empty array counts as needing additional data: reads then give 0, operations and
 * sumInto do nothing, and the next applyArrayToMap installs the incoming array instead of
 * combining with it. Every new array goes through storeArray into the current storage's array
 * pool.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

import java.util.stream.Stream;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.LongArray;
import ln.imdb.persistent.collections.ImmutableLongArray;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("Duplicates")
public class SimpleEnhancedPersistentValue extends EnhancedPersistentValue implements DefaultObjectGraphMember {
    /**
     * Slot 0; stays null after the no-arg constructor until an array is stored.
     */
    private ImmutableLongArray immutableLongArray;

    /**
     * Slot 1; the offset passed along with the array to getValue, sum, diff and
     * ValueUpdate.execute.
     */
    private int offset;

    /**
     * Slots used by getField and setField; 0 and 1 must match the cases of the generated _ln_
     * accessors below.
     */
    private static int arrayFieldIndex = 0;
    private static int offsetFieldIndex = 1;
    private static int spareFieldIndex = 2;
    
    
    SimpleEnhancedPersistentValue() {
    }

    /**
     * Builds the array from the source's backing data, negated if requested, and keeps the source
     * offset unchanged.
     */
    SimpleEnhancedPersistentValue(LongArray array, boolean negate) {
        var txn = Transaction.current();
        storeArray(new ImmutableLongArray(array.getArray(), negate));
        setField(array.getOffset(), offsetFieldIndex, txn);
    }

    @Override
    public long getValueFor(@Nullable AdditionalValueSourceDataMap data, int index) {
        var txn = Transaction.current();
        // An empty value has nothing stored, so any index reads as 0; the additional data map is
        // never consulted by this class.
        if (needsAdditionalData()) {
            return 0L;
        }

        var array = (ImmutableLongArray) getField(arrayFieldIndex, txn);
        return array.getValue(index, (int) getField(offsetFieldIndex, txn));
    }

    @Override
    @SuppressWarnings("RedundantIfStatement")
    public boolean equals(Object o) {
        var txn = Transaction.current();
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        var value2 = (SimpleEnhancedPersistentValue) o;

        // Offsets are compared first, then arrays by equals, with two missing arrays counting as
        // equal.
        if ((int) getField(offsetFieldIndex, txn) != (int) value2.getField(offsetFieldIndex, txn)) return false;
        if ((ImmutableLongArray) getField(arrayFieldIndex, txn) != null) {
            if (!((ImmutableLongArray) getField(arrayFieldIndex, txn)).equals((ImmutableLongArray) value2.getField(arrayFieldIndex, txn))) return false;
        } else {
            if ((ImmutableLongArray) value2.getField(arrayFieldIndex, txn) != null) return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        var txn = Transaction.current();
        int result = (ImmutableLongArray) getField(arrayFieldIndex, txn) != null ? ((ImmutableLongArray) getField(arrayFieldIndex, txn)).hashCode() : 0;
        // Combines the same two fields that equals compares, so equal values hash alike.
        result = 31 * result + (int) getField(offsetFieldIndex, txn);
        return result;
    }

    @Override
    public int getMaxLength() {
        var txn = Transaction.current();
        // A missing array reports length 0 rather than failing.
        if ((ImmutableLongArray) getField(arrayFieldIndex, txn) == null) {
            return 0;
        }
        return ((ImmutableLongArray) getField(arrayFieldIndex, txn)).getLength();
    }

    @Override
    void applyOperation(AbstractPersistentValue.ValueUpdate valueUpdate, TransactionType tt, DisplayCurrency cmc,
            LegalEntityPartnerItem lep, ValueSource valueSource, @Nullable AdditionalValueSourceDataMap additionalData) {
        var txn = Transaction.current();
        // Operations only run on a value that holds data, and the update always receives null for
        // the additional data map.
        if (!needsAdditionalData()) {
            valueUpdate.execute((ImmutableLongArray) getField(arrayFieldIndex, txn), (int) getField(offsetFieldIndex, txn), tt, cmc, lep, null, valueSource);
        }
    }

    @Override
    void applyArrayToMap(@Nullable AdditionalValueSourceDataMap additionalDataMap, LongArray value, boolean negate) {
        var txn = Transaction.current();
        int valueOffset = value.getOffset();
        // With nothing stored yet, the incoming array (negated if asked) replaces it and its
        // offset is taken over.
        if (needsAdditionalData()) {
            storeArray(new ImmutableLongArray(value.getArray(), negate));
            setField(valueOffset, offsetFieldIndex, txn);
        } else {
            // Otherwise diff or sum is computed relative to the current offset, and the new offset
            // is the smaller of both, e.g. stored offset 3 and incoming offset 1 give 1.
            ImmutableLongArray newArray = negate ?
                    ((ImmutableLongArray) getField(arrayFieldIndex, txn)).diff(value, (int) getField(offsetFieldIndex, txn)) :
                    ((ImmutableLongArray) getField(arrayFieldIndex, txn)).sum(value, (int) getField(offsetFieldIndex, txn));
            storeArray(newArray);
            setField(Math.min((int) getField(offsetFieldIndex, txn), valueOffset), offsetFieldIndex, txn);
        }
    }

    @Override
    Stream<SimpleEnhancedPersistentValue> streamSimpleValues() {
        // A simple value is its own only leaf; streamSimpleValuesFor ignores the map and returns
        // the same stream.
        return Stream.of(this);
    }

    @Override
    Stream<SimpleEnhancedPersistentValue> streamSimpleValuesFor(AdditionalValueSourceDataMap additionalDatas) {
        return streamSimpleValues();
    }

    @Override
    boolean needsAdditionalData() {
        var txn = Transaction.current();
        // True for a null array and for one whose containsValues is false; this gates reads,
        // operations, sums and the replace branch of applyArrayToMap.
        if ((ImmutableLongArray) getField(arrayFieldIndex, txn) == null || !((ImmutableLongArray) getField(arrayFieldIndex, txn)).containsValues()) {
            return true;
        }

        return false;
    }

    void sumInto(LongArray target) {
        var txn = Transaction.current();
        if (!needsAdditionalData()) {
            // Adds this value's entries into target at the stored offset; empty values add
            // nothing.
            target.sum((ImmutableLongArray) getField(arrayFieldIndex, txn), (int) getField(offsetFieldIndex, txn));
        }
    }

    int getOffset() {
        var txn = Transaction.current();
        return (int) getField(offsetFieldIndex, txn);
    }

    ImmutableLongArray getArray() {
        var txn = Transaction.current();
        if ((ImmutableLongArray) getField(arrayFieldIndex, txn) == null) {
            // Callers get a fresh empty array instead of null.
            return new ImmutableLongArray();
        } else {
            return (ImmutableLongArray) getField(arrayFieldIndex, txn);
        }
    }

    @Override
    void setLength(int length) {
        var txn = Transaction.current();
        // Shifts the offset by length; worked case: offset 2 and length -5 give -3, so
        // createShorterArray(3) drops the first 3 entries and the offset becomes 0.
        setField((int) getField(offsetFieldIndex, txn) + length, offsetFieldIndex, txn);
        if ((int) getField(offsetFieldIndex, txn) < 0) {
            // a negative offset cuts off the leading entries of the array
            if ((ImmutableLongArray) getField(arrayFieldIndex, txn) != null) {
                storeArray(((ImmutableLongArray) getField(arrayFieldIndex, txn)).createShorterArray(-(int) getField(offsetFieldIndex, txn)));
            }
            setField(0, offsetFieldIndex, txn);
        }
    }

    private void storeArray(ImmutableLongArray array) {
        var txn = Transaction.current();
        // The field keeps what the pool returns, not the argument, so every stored array passes
        // through the pool of the current storage.
        setField(LNValueStorage.current().putToArrayPoolIfAbsent(array), arrayFieldIndex, txn);
    }
    

    /*
    LN-baseGenerated
    */
    private Object getField(int fieldIndex, Transaction txn) {
        // Both helpers go through the change manager of the given transaction, which is why every
        // method above first fetches Transaction.current().
        return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex + 0, txn);
    }

    private void setField(Object value, int fieldIndex, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, fieldIndex + 0, value, txn);
    }

    @SuppressWarnings("UnusedReturnValue")
    private Object readSwapField(int fieldIndex, Transaction txn) {
        // Swap slots are numbered after the superclass's fields, unlike the change-manager slots
        // used by getField.
        return txn.readSwapData(this, fieldIndex + super._ln_getFieldCount());
    }

    @SuppressWarnings("UnusedReturnValue")
    private void writeSwapField(Object value, int fieldIndex, Transaction txn) {
        txn.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
    }

    /*
    END LN-base generated
    */
    
    /*
    Internally Generated for Serialization
    */
    public void _ln_setFieldValue(final int _ln_i, final Object _ln_val) {
        // Index 0 and 1 mirror arrayFieldIndex and offsetFieldIndex; the offset is unboxed, so a
        // null value throws, and any other index is rejected.
        switch (_ln_i) {
        case 0:
            this.immutableLongArray = ((ImmutableLongArray) _ln_val);
            return;
        case 1:
            this.offset = ((Integer) _ln_val);
            return;
        default:
            throw new IllegalStateException("wrong index: " + _ln_i);
        }
    }
    
    public Object _ln_getFieldValue(final int _ln_i) {
        switch (_ln_i) {
        case 0:
            return this.immutableLongArray;
        case 1:
            return this.offset;
        default:
            throw new IllegalStateException("wrong index: " + _ln_i);
        }
    }
    
    public String _ln_getFieldName(final int _ln_i) {
        switch (_ln_i) {
        case 0:
            return "immutableLongArray";
        case 1:
            return "offset";
        default:
            throw new IllegalStateException("wrong index: " + _ln_i);
        }
    }
    
    /**
     * Neither field is kept in swap storage.
     */
    public boolean _ln_isSwappedField(final int _ln_i) {
        switch (_ln_i) {
        case 0:
            return false;
        case 1:
            return false;
        default:
            throw new IllegalStateException("wrong index: " + _ln_i);
        }
    }
    
    @Override
    public int _ln_getFieldCount() {
        // Two fields, matching the switch cases of the accessors above.
        return 2;
    }
    
    /* LN-base generated */
    @SuppressWarnings("unused")
    public SimpleEnhancedPersistentValue(LogConstructorElement element) {
        // Both element constructors only hand the element to the superclass.
        super(element);
    }
    
    @SuppressWarnings("unused")
    public SimpleEnhancedPersistentValue(InstanceConstructorElement element) {
        super(element);
    }
    
}
