/*
 * Stores a persistent IF node: a function name plus condition, true and false operand subtrees,
 * laid out as persistent fields 0 to 3. createEvaluableFormula turns the stored tree into an
 * evaluable IfFunction by converting all three operands recursively. evaluateOperandsDataType
 * first lets the operands check themselves, then checks that the condition is logical and both
 * branches are numeric. The index-based accessors let the database layer read and write the
 * operands, and they forward index 0 to PersistentFunction.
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
import ln.expression.formula.builder.function.IfFunction;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * Database-persistent implementation of the if-function formula.
 */
public final class PersistentIfFunction extends PersistentFunction implements DefaultObjectGraphMember {

    /**
     * Each operand is itself a PersistentFormula, so nodes can nest, for example an IF inside a
     * branch of another IF.
     */
    private @NotNull PersistentFormula conditionOperand;
    private @NotNull PersistentFormula trueOperand;
    private @NotNull PersistentFormula falseOperand;

    // Indexes of the persistent fields and number of fields declared by this class
    private static int conditionOperandIndex = 0;
    private static int trueOperandIndex = 1;
    private static int falseOperandIndex = 2;
    private static int ownFieldCount = 3;

    PersistentIfFunction(@NotNull String functionName,
                         @NotNull PersistentFormula conditionOperand,
                         @NotNull PersistentFormula trueOperand,
                         @NotNull PersistentFormula falseOperand) {
        super(functionName);
        this.conditionOperand = conditionOperand;
        this.trueOperand = trueOperand;
        this.falseOperand = falseOperand;
    }

    @Override
    public Formula createEvaluableFormula(FormulaBuilder<Formula> builder,
                                          Function<FormulaCalculationDelegate.Variable, ValueArray> variableAccessor,
                                          Map<String, FormulaCalculationDelegate.Variable> variableNameToVariableMap) {
        // All three operands are converted up front with the same builder, accessor and name map,
        // so both branches exist in the result however the condition later evaluates.
        Formula conditionExpression = conditionOperand.createEvaluableFormula(builder, variableAccessor, variableNameToVariableMap);
        Formula trueExpression = trueOperand.createEvaluableFormula(builder, variableAccessor, variableNameToVariableMap);
        Formula falseExpression = falseOperand.createEvaluableFormula(builder, variableAccessor, variableNameToVariableMap);

        // The name stored in the superclass is passed on, so the evaluable node carries the same
        // function name.
        return new IfFunction(getFunctionName(), conditionExpression, trueExpression, falseExpression);
    }

    @Override
    public void evaluateOperandsDataType() throws FormulaEvaluationException {
        // Operands are checked first, so a type error deeper in the tree throws from there before
        // this node compares its own operands.
        conditionOperand.evaluateOperandsDataType();
        trueOperand.evaluateOperandsDataType();
        falseOperand.evaluateOperandsDataType();

        // Example: a LOGIC condition with two NUMERIC branches passes, while a NUMERIC condition
        // or a LOGIC value in either branch throws. The exception carries no message, so it does
        // not say which operand failed.
        if (conditionOperand.getResultDataType() != EvaluableOperandsDataType.ResultDataType.LOGIC ||
            trueOperand.getResultDataType() != EvaluableOperandsDataType.ResultDataType.NUMERIC ||
            falseOperand.getResultDataType() != EvaluableOperandsDataType.ResultDataType.NUMERIC) {
            throw new FormulaEvaluationException();
        }
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Index 0 is functionName in PersistentFunction. Indexes 1 to 3 map to the operands after
        // subtracting 1, so index 3 becomes case 2, falseOperand.
        if (index < 1) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 1) {
            case 0:
                return conditionOperand;
            case 1:
                return trueOperand;
            case 2:
                return falseOperand;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 1) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 1) {
            case 0:
                // Values that are not PersistentFormula fail the cast with ClassCastException;
                // null is not checked.
                conditionOperand = (PersistentFormula) value;
                return;
            case 1:
                trueOperand = (PersistentFormula) value;
                return;
            case 2:
                falseOperand = (PersistentFormula) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        // One inherited field plus three own fields; this must agree with the highest index the
        // switches accept, which is 3.
        return 4;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 1) {
            return super._ln_getFieldName(index);
        }
        switch (index - 1) {
            case 0:
                return "conditionOperand";
            case 1:
                return "trueOperand";
            case 2:
                return "falseOperand";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // No field of this node, inherited or own, is reported as kept in swap data.
        if (index < 1) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 1) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    // Own fields follow the single field of the superclass
    private Object readField(int index, Transaction transaction) {
        // Own index 0 becomes overall index 1, so own index 2 here addresses falseOperand at
        // overall index 3.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 1, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 1, value, transaction);
    }

    private Object readSwapField(int index, Transaction transaction) {
        // super._ln_getFieldCount() is PersistentFunction's value 1, so own index 0 maps to swap
        // slot 1.
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Like the superclass constructors, these forward the element and leave the operand fields
     * unassigned in this class.
     */
    public PersistentIfFunction(LogConstructorElement element) {
        super(element);
    }

    public PersistentIfFunction(InstanceConstructorElement element) {
        super(element);
    }
}
