/*
 * Leaf of the persistent formula tree that holds only a variable name and, when converted, looks
 * that name up among already resolved variables. The public constructor writes the name through
 * the current transaction's change manager, while createEvaluableFormula reads the raw field
 * directly and needs no transaction. The lookup result is passed to the supplied variable factory,
 * whose ValueArray becomes the formula node. Index-based _ln_ methods expose the single name field
 * as index 0 and throw IllegalStateException for any other index.
 */
package com.calnolio.summa.database.model.financial.calculated.persistentformula;

import com.calnolio.summa.database.model.financial.calculated.FormulaCalculationDelegate;
import com.calnolio.summa.shared.ValueArray;

import java.util.Map;
import java.util.function.Function;

import ln.base_data.Data;
import ln.expression.formula.Formula;
import ln.expression.formula.FormulaBuilder;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

/**
 * Persistent formula that refers to a {@link FormulaCalculationDelegate.Variable} by its name.
 */
public final class PersistentVariable extends DefaultPersistentObject implements PersistentFormula,
        DefaultObjectGraphMember {

    /**
     * Variable name, the single persistent field at index 0; it is also the key used in the
     * resolved-variable map.
     */
    private String name;
    private static int nameIndex = 0;
    private static int fieldCount = 1;


    public PersistentVariable(String name) {
        Transaction transaction = Transaction.current();
        // A transaction must be current here, since the name is recorded through its change
        // manager.
        writeField(name, nameIndex, transaction);
    }

    /**
     * @see PersistentFormula#createEvaluableFormula(FormulaBuilder, Function, Map)
     */
    @Override
    public Formula createEvaluableFormula(FormulaBuilder<Formula> formulaBuilder,
                                                     Function<FormulaCalculationDelegate.Variable, ValueArray> variableFactory,
                                                     Map<String, FormulaCalculationDelegate.Variable> resolvedVariables) {
        // The name is the key into resolvedVariables; when it is absent the map yields null, and
        // that null is what the factory receives. The factory's ValueArray must also be a Formula,
        // or the cast throws ClassCastException.
        return (Formula) variableFactory.apply(resolvedVariables.get(name));
    }

    // Index-based field access used by the persistence layer.
    public Object _ln_getFieldValue(int i) {
        // Unlike the other formula nodes, these accessors only catch IllegalStateException and
        // have no catch-all rethrow around it.
        try {
            switch (i) {
                case 0:
                    return this.name;
                default:
                    break;
            }
        } catch (IllegalStateException e) {
            throw processException(e);
        }
        throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(i).toString());
    }

    public void _ln_setFieldValue(int i, Object o) {
        try {
            switch (i) {
                case 0:
                    // Non-String values fail the cast with ClassCastException; null is stored.
                    this.name = (String) o;
                    return;
                default:
                    break;
            }
        } catch (IllegalStateException e) {
            throw processException(e);
        }
        throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(i).toString());
    }

    @Override
    public int _ln_getFieldCount() {
        // Matches the one index, 0, accepted by the switch-based accessors.
        return 1;
    }

    public String _ln_getFieldName(int i) {
        try {
            switch (i) {
                case 0:
                    return "name";
                default:
                    break;
            }
        } catch (IllegalStateException e) {
            throw processException(e);
        }
        throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(i).toString());
    }

    /**
     * The name is not kept in swap storage, so index 0 answers false.
     */
    public boolean _ln_isSwappedField(int i) {
        try {
            switch (i) {
                case 0:
                    return false;
                default:
                    break;
            }
        } catch (IllegalStateException e) {
            throw processException(e);
        }
        throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(i).toString());
    }

    private Object readField(int i, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, i + 0, transaction);
    }

    private void writeField(Object o, int i, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, i + 0, o, transaction);
    }

    private Object readSwapField(int i, Transaction transaction) {
        // Swap slots come after the superclass's fields, so index 0 maps to slot n when the
        // superclass has n fields.
        return transaction.readSwapData(this, i + super._ln_getFieldCount());
    }

    private void writeSwapField(Object o, int i, Transaction transaction) {
        transaction.writeSwapData(this, i + super._ln_getFieldCount(), (Data) o);
    }

    /**
     * Rebuilds the object from a log element; the name is not written here.
     */
    public PersistentVariable(LogConstructorElement element) {
        super(element);
    }

    public PersistentVariable(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Returns its argument unchanged, so the caught exception is thrown again exactly as it was.
     */
    private static IllegalStateException processException(IllegalStateException e) {
        return e;
    }
}
