/*
 * Persistent link record pairing one reference position with one value holder it points at, plus
 * the object ID of the reference position's position model, taken once at construction. Keys are
 * stored by SummaIndexManager in two indexes, one looked up by the (value holder, reference
 * position) pair and one by model OID. isDeleted counts a key as alive only while that exact
 * instance is still found in the pair index. The _ln_ methods expose the three fields to the
 * persistence layer by position 0 to 2, and every switch over them must use the same order.
 */
package com.calnolio.summa.database.model.financial.reference;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.Indexable;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Iterator;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

/**
 * Object that represents the key for a reference link
 */
public class ReferencePositionKey extends DefaultPersistentObject implements Indexable, DefaultObjectGraphMember {

    private ValueHolder      valueHolder;       // The referenced value holder
    private ReferencePosition referencePosition; // The reference position
    private long             referencePositionModelOID; // The OID of the position model the reference belongs to

    /**
     * Field positions shared by all _ln_ switches; INDEX_THREE is not a field position but the
     * field count returned by _ln_getFieldCount.
     */
    private static final int INDEX_ZERO  = 0;
    private static final int INDEX_ONE   = 1;
    private static final int INDEX_TWO   = 2;
    private static final int INDEX_THREE = 3;

    public boolean isDeleted(AbstractModelRoot abstractModelRoot) {
        // Looks up every key stored under this key's pair and compares by identity, so another key
        // instance with the same pair does not count. No match, including an empty result, means
        // deleted.
        Iterator iter = SummaIndexManager.current().getReferencePositionKeyIndex().getElements(
            new Object[]
                { this.valueHolder, this.referencePosition });
        while (iter.hasNext()) {
            if (iter.next() == this) return false;
        }
        return true;
    }

    /*
     * Constructors
     */
    public ReferencePositionKey(ReferencePosition ref, ValueHolder valHolder) {
        referencePosition = ref;
        // ref must be non-null and already have a position model, otherwise this throws; the OID
        // is stored as a plain long so the by-model index can be queried with a number.
        referencePositionModelOID = ref.getPositionModel().getObjectID();
        valueHolder = valHolder;
    }

    public ReferencePosition getReferencePosition() {
        return referencePosition;
    }

    public ValueHolder getValueHolder() {
        return valueHolder;
    }

    @Override
    public String toString() {
        // Dereferences both fields, so a key whose value holder or reference position is null
        // throws NullPointerException here.
        return "ReferencePosition: " + referencePosition.getNameAsString() + "[" +
                referencePosition.getClass().getName() + "|" + referencePosition.getObjectID() +
                "]" + "ValueHolder: " + valueHolder.getNameAsString() + "[" +
                valueHolder.getClass().getName() + "|" + valueHolder.getObjectID() + "]";
    }

    /*
     * Field manipulation
     */
    public Object _ln_getFieldValue(int i) {
        // Positions 0, 1, 2 return valueHolder, referencePosition and the model OID, matching
        // _ln_setFieldValue and _ln_getFieldName; any other index throws IllegalStateException.
        switch (i) {
            case INDEX_ZERO:
                return valueHolder;
            case INDEX_ONE:
                return referencePosition;
            case INDEX_TWO:
                // Boxed because the accessor returns Object; _ln_setFieldValue unboxes it again.
                return Long.valueOf(referencePositionModelOID);
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    public void _ln_setFieldValue(int i, Object o) {
        switch (i) {
            case INDEX_ZERO:
                valueHolder = (ValueHolder) o;
                break;
            case INDEX_ONE:
                referencePosition = (ReferencePosition) o;
                break;
            case INDEX_TWO:
                // Unboxing cast: a null argument throws NullPointerException and a non-Long throws
                // ClassCastException.
                referencePositionModelOID = (Long) o;
                break;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    public int _ln_getFieldCount() {
        // Returns 3, the number of positions handled by the switches; adding a field means
        // changing this and all four switches together.
        return INDEX_THREE;
    }

    public String _ln_getFieldName(int i) {
        switch (i) {
            case INDEX_ZERO:
                return "valueHolder";
            case INDEX_ONE:
                return "referencePosition";
            case INDEX_TWO:
                return "referencePositionModelOID";
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    public boolean _ln_isSwappedField(int i) {
        // None of the three fields is swapped, but an index outside 0 to 2 still throws.
        switch (i) {
            case INDEX_ZERO:
                return false;
            case INDEX_ONE:
                return false;
            case INDEX_TWO:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    private Object readFieldValue(int i, Transaction transaction) {
        // Field reads go through the transaction's change manager; the offset is zero, so i is the
        // same position used by the switches.
        return _ln_getChangeManager(transaction).getFieldValue(this, i + 0, transaction);
    }

    private void writeFieldValue(Object obj, int i, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, i + 0, obj, transaction);
    }

    private Object readSwapField(int i, Transaction transaction) {
        // Swap data is addressed after the superclass's own fields, so i is shifted by
        // super._ln_getFieldCount().
        return transaction.readSwapData(this, i + super._ln_getFieldCount());
    }

    private void writeSwapField(Object obj, int i, Transaction transaction) {
        // obj must be a Data instance, otherwise the cast throws ClassCastException.
        transaction.writeSwapData(this, i + super._ln_getFieldCount(), (Data) obj);
    }

    public ReferencePositionKey(LogConstructorElement constructorelement) {
        // Persistence constructor: only the superclass constructor runs, and none of the three
        // fields is assigned here.
        super(constructorelement);
    }

    public ReferencePositionKey(InstanceConstructorElement instanceconstructorelement) {
        super(instanceconstructorelement);
    }
}
