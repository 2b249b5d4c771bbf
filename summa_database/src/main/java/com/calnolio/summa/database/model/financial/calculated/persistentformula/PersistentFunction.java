/*
 * Base for persistent formula nodes that carry a function name. It stores that name as persistent
 * field 0 and exposes it to the database layer through index-based accessors. Subclasses place
 * their own operands after index 0 and forward any index below 1 to these methods, so this class
 * fixes the start of every subclass's field layout. Reads and writes inside a transaction go
 * through the change manager, and swap data is addressed past the superclass fields.
 */
package com.calnolio.summa.database.model.financial.calculated.persistentformula;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * A database-persistent function formula.
 */
public abstract class PersistentFunction extends DefaultPersistentObject
        implements PersistentFormula, DefaultObjectGraphMember {

    private @NotNull String functionName;

    // Index of the persistent field and number of fields declared by this class
    private static int functionNameIndex = 0;
    private static int ownFieldCount = 1;

    /**
     * Used by the subclass constructors that build a new node in code; the name is stored exactly
     * as given.
     */
    PersistentFunction(@NotNull String functionName) {
        this.functionName = functionName;
    }

    final @NotNull String getFunctionName() {
        return functionName;
    }

    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return functionName;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                // A value that is not a String fails with ClassCastException, and null is stored
                // without a check.
                functionName = (String) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        // Counts only functionName. Subclasses return this count plus their own fields, for
        // example 1 + 3 = 4 for the IF node.
        return 1;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "functionName";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    private Object readField(int index, Transaction transaction) {
        // The index goes unchanged to the change manager because this class's field is the first
        // in the layout.
        return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
    }

    // Swapped data is addressed after the fields of the superclass
    private Object readSwapField(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Does not assign functionName; in this class it is otherwise set only by the other
     * constructors or by _ln_setFieldValue.
     */
    public PersistentFunction(LogConstructorElement element) {
        super(element);
    }

    public PersistentFunction(InstanceConstructorElement element) {
        super(element);
    }
}
