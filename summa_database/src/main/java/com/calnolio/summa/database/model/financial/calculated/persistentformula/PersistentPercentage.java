/*
 * Holds one child formula in a transactional persistent field and converts it into an evaluable
 * percentage formula. The public constructor stores the operand through the current transaction's
 * change manager, and both formula methods read it back the same way, so each needs
 * Transaction.current() to be set. Validation recurses into the operand and then demands a NUMERIC
 * result type. Index-based _ln_ methods expose the single raw field, index 0, to the persistence
 * layer and reject every other index with IllegalStateException.
 */
package com.calnolio.summa.database.model.financial.calculated.persistentformula;

import com.calnolio.summa.database.model.financial.calculated.FormulaCalculationDelegate;
import com.calnolio.summa.shared.ValueArray;

import java.util.Map;
import java.util.function.Function;

import ln.base_data.Data;
import ln.expression.formula.Formula;
import ln.expression.formula.FormulaBuilder;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.builder.evaluation.EvaluableOperandsDataType;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

/**
 * Persistent formula that applies the percentage function to its operand.
 */
public final class PersistentPercentage extends DefaultPersistentObject implements PersistentFormula,
        DefaultObjectGraphMember {


    /**
     * Raw storage for field index 0; only the _ln_ accessors assign or return it directly.
     */
    private PersistentFormula operand;
    /**
     * Field number of the operand as passed to the change manager.
     */
    private static int operandIndex = 0;
    private static int fieldCount = 1;


    /**
     * Constructor
     * @param operand - the operand that can be also a formula
     */
    public PersistentPercentage(PersistentFormula operand) {
        super();
        Transaction transaction = Transaction.current();
        // Writing through the change manager records the operand in the active transaction, which
        // must exist at construction time.
        writeField(operand, operandIndex, transaction);
    }


    /**
     * @see PersistentFormula#createEvaluableFormula(FormulaBuilder, Function, Map)
     */
    @Override
    public Formula createEvaluableFormula(FormulaBuilder<Formula> formulaBuilder,
                                          Function<FormulaCalculationDelegate.Variable, ValueArray> variableFactory,
                                          Map<String, FormulaCalculationDelegate.Variable> resolvedVariables) {
        Transaction transaction = Transaction.current();
        // The operand subtree is turned into a Formula first, using the same builder, factory and
        // variable map, and only then wrapped by the builder's percentage function; a nested
        // Percentage(Neg(x)) is therefore built from x outward.
        return (Formula) formulaBuilder.createPercentageFunction(((PersistentFormula) readField(operandIndex, transaction))
                .createEvaluableFormula(formulaBuilder, variableFactory, resolvedVariables));
    }

    /**
     * @see PersistentFormula#evaluateOperandsDataType()
     */
    @Override
    public void evaluateOperandsDataType() throws FormulaEvaluationException {
        // Any Throwable caught here is thrown again by rethrow$ without wrapping, checked
        // exceptions included.
        try {
            Transaction transaction = Transaction.current();
            try {
                ((PersistentFormula) readField(operandIndex, transaction)).evaluateOperandsDataType();
                // The child is checked before its result type is queried; a result type other than
                // NUMERIC makes this node invalid and throws FormulaEvaluationException.
                if (((PersistentFormula) readField(operandIndex, transaction)).getResultDataType()
                        != EvaluableOperandsDataType.ResultDataType.NUMERIC) {
                    throw new FormulaEvaluationException();
                }
                return;
            } catch (FormulaEvaluationException e) {
                // The exception passes through processException untouched and propagates to the
                // caller.
                throw processException(e);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Index-based field access used by the persistence layer.
    public Object _ln_getFieldValue(int i) {
        // Index 0 returns the raw operand; every other index falls through to an
        // IllegalStateException such as "wrong index: 2".
        try {
            try {
                switch (i) {
                    case 0:
                        return this.operand;
                    default:
                        break;
                }
            } catch (IllegalStateException e) {
                throw processException(e);
            }
            throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(i).toString());
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public void _ln_setFieldValue(int i, Object o) {
        try {
            try {
                switch (i) {
                    case 0:
                        // A value that is not a PersistentFormula fails the cast with
                        // ClassCastException, while null is stored as is.
                        this.operand = (PersistentFormula) o;
                        return;
                    default:
                        break;
                }
            } catch (IllegalStateException e) {
                throw processException(e);
            }
            throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(i).toString());
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Kept in step with the switch statements, which each accept exactly one index.
        return 1;
    }

    public String _ln_getFieldName(int i) {
        try {
            try {
                switch (i) {
                    case 0:
                        return "operand";
                    default:
                        break;
                }
            } catch (IllegalStateException e) {
                throw processException(e);
            }
            throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(i).toString());
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * The operand never lives in swap storage, so its index answers false.
     */
    public boolean _ln_isSwappedField(int i) {
        try {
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
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private Object readField(int i, Transaction transaction) {
        // The index is passed unshifted to the change manager for the current transaction.
        return _ln_getChangeManager(transaction).getFieldValue(this, i + 0, transaction);
    }

    private void writeField(Object o, int i, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, i + 0, o, transaction);
    }

    private Object readSwapField(int i, Transaction transaction) {
        // Swap slots are offset by the superclass's field count, so index 0 maps to the first slot
        // after the inherited fields.
        return transaction.readSwapData(this, i + super._ln_getFieldCount());
    }

    private void writeSwapField(Object o, int i, Transaction transaction) {
        transaction.writeSwapData(this, i + super._ln_getFieldCount(), (Data) o);
    }

    /**
     * Rebuilds the object from a log element without writing an operand.
     */
    public PersistentPercentage(LogConstructorElement element) {
        super(element);
    }

    /**
     * Rebuilds the object from an instance element; the operand is not written here either.
     */
    public PersistentPercentage(InstanceConstructorElement element) {
        super(element);
    }

    private static Exception processException(Exception e) {
        return e;
    }

    /**
     * Always throws; the unchecked cast to T lets checked exceptions leave methods that do not
     * declare them.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
