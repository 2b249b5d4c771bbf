/*
 * A persistent ordered pair of two PersistentObject references, exposed through Tuple as A (first)
 * and B (second). Equality accepts any Tuple and compares the components in order. The _ln_
 * methods expose the pair to persistence at indexes 0 and 1 under the names "a" and "b".
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.Tuple;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

@Persistent
public class PersistentTuple extends DefaultPersistentObject implements Tuple, DefaultObjectGraphMember {
    private PersistentObject first;
    private PersistentObject second;

    private static int FIRST_INDEX = 0;
    private static int SECOND_INDEX = 1;
    private static int FIELD_COUNT = 2;

    /**
     * Both arguments are cast to PersistentObject, so any other type throws ClassCastException. A
     * null passes the cast but later makes equals and hashCode fail.
     */
    PersistentTuple(Object a, Object b) {
        this.first = (PersistentObject) a;
        this.second = (PersistentObject) b;
    }

    @Override
    public Object getA() {
        return first;
    }

    @Override
    public Object getB() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Accepts any Tuple implementation, not just PersistentTuple, and compares its components.
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple that = (Tuple) o;
        // Order-sensitive: a pair (x, y) does not equal a pair (y, x).
        return first.equals(that.getA()) && second.equals(that.getB());
    }

    @Override
    public int hashCode() {
        // Also order-sensitive. If first hashes to 1 and second to 2 the result is 33; swapped, it
        // is 63.
        return 31*first.hashCode() + second.hashCode();
    }

    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return first;
            case 1:
                return second;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Stored values are cast to PersistentObject, so another type throws ClassCastException.
     */
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                first = (PersistentObject) value;
                return;
            case 1:
                second = (PersistentObject) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 2;
    }

    /**
     * The names reported to persistence are "a" and "b", not the Java field names first and
     * second.
     */
    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "a";
            case 1:
                return "b";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Neither component is stored as swap data.
     */
    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Plain fields are addressed at index+0, while swapped fields are addressed after the
     * superclass's field count.
     */
    private Object readFieldValue(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
    }

    private void writeFieldValue(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
    }

    private Object readSwappedFieldValue(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedFieldValue(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Persistence-layer constructors; they hand the element to the superclass and set no fields
     * here.
     */
    public PersistentTuple(LogConstructorElement element) {
        super(element);
    }

    public PersistentTuple(InstanceConstructorElement element) {
        super(element);
    }
}
