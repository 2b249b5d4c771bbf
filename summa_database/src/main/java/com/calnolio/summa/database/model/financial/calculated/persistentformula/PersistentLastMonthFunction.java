/*
 * Stores a persistent last-month node: a function name plus a month-offset operand and a variable
 * operand, laid out as persistent fields 0 to 2. createEvaluableFormula converts both operands
 * recursively. It then builds a LastMonthFunction together with a LastMonthFunctionValueCalculator
 * over the same two converted expressions. evaluateOperandsDataType requires both operands to be
 * numeric once they have checked themselves, and the index-based accessors forward index 0 to
 * PersistentFunction.
 */
package com.calnolio.summa.database.model.financial.calculated.persistentformula;

import com.calnolio.summa.database.model.financial.calculated.FormulaCalculationDelegate;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.calculated.LastMonthFunctionValueCalculator;

import java.util.Map;
import java.util.function.Function;

import ln.base_data.Data;
import ln.expression.formula.Formula;
import ln.expression.formula.FormulaBuilder;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.builder.evaluation.EvaluableOperandsDataType;
import ln.expression.formula.builder.function.LastMonthFunction;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * Database-persistent implementation of the last-month function.
 */
public final class PersistentLastMonthFunction extends PersistentFunction implements DefaultObjectGraphMember {
    private @NotNull PersistentFormula monthOffsetOperand;
    private @NotNull PersistentFormula variableOperand;

    // Indexes of the persistent fields and number of fields declared by this class
    private static int monthOffsetIndex = 0;
    private static int variableIndex = 1;
    private static int ownFieldCount = 2;

    PersistentLastMonthFunction(@NotNull String functionName,
                                @NotNull PersistentFormula lastMonthOperand,
                                @NotNull PersistentFormula variableOperand) {
        super(functionName);
        // The parameter named lastMonthOperand becomes the month offset, which is the first
        // operand in the field layout.
        this.monthOffsetOperand = lastMonthOperand;
        this.variableOperand = variableOperand;
    }

    @Override
    public Formula createEvaluableFormula(FormulaBuilder<Formula> builder,
                                          Function<FormulaCalculationDelegate.Variable, ValueArray> variableAccessor,
                                          Map<String, FormulaCalculationDelegate.Variable> variableNameToVariableMap) {
        // Conversion runs month offset first, then variable, and both use the same builder,
        // accessor and name map.
        Formula monthOffsetExpression = monthOffsetOperand.createEvaluableFormula(builder, variableAccessor, variableNameToVariableMap);
        Formula variableExpression = variableOperand.createEvaluableFormula(builder, variableAccessor, variableNameToVariableMap);
        // The calculator and the returned LastMonthFunction receive the same two Formula instances
        // rather than separate conversions.
        LastMonthFunctionValueCalculator calculator = new LastMonthFunctionValueCalculator(monthOffsetExpression, variableExpression);

        return new LastMonthFunction(getFunctionName(), monthOffsetExpression, variableExpression, calculator);
    }

    @Override
    public void evaluateOperandsDataType() throws FormulaEvaluationException {
        monthOffsetOperand.evaluateOperandsDataType();
        variableOperand.evaluateOperandsDataType();

        // Example: a NUMERIC offset with a NUMERIC variable passes, while a LOGIC value in either
        // position throws a FormulaEvaluationException with no message. Children are checked
        // first, so their errors surface before this comparison.
        if (monthOffsetOperand.getResultDataType() != EvaluableOperandsDataType.ResultDataType.NUMERIC ||
            variableOperand.getResultDataType() != EvaluableOperandsDataType.ResultDataType.NUMERIC) {
            throw new FormulaEvaluationException();
        }
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Index 0 is functionName; indexes 1 and 2 map to monthOffsetOperand and variableOperand
        // after subtracting 1.
        if (index < 1) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 1) {
            case 0:
                return monthOffsetOperand;
            case 1:
                return variableOperand;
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
                // Values that are not PersistentFormula fail the cast with ClassCastException.
                monthOffsetOperand = (PersistentFormula) value;
                return;
            case 1:
                variableOperand = (PersistentFormula) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        // One inherited field plus two own fields, matching the highest index accepted, which is
        // 2.
        return 3;
    }

    @Override
    public String _ln_getFieldName(int index) {
        // The names reported for indexes 1 and 2 are monthOffset and variable, not the Java field
        // names.
        if (index < 1) {
            return super._ln_getFieldName(index);
        }
        switch (index - 1) {
            case 0:
                return "monthOffset";
            case 1:
                return "variable";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // Neither operand nor the inherited name is reported as swapped.
        if (index < 1) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 1) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    // Own fields follow the single field of the superclass
    private Object readField(int index, Transaction transaction) {
        // Own index 1 (the variable) becomes overall index 2, matching the layout in
        // _ln_getFieldValue.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 1, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 1, value, transaction);
    }

    private Object readSwapField(int index, Transaction transaction) {
        // super._ln_getFieldCount() returns 1 from PersistentFunction, so own index 1 maps to swap
        // slot 2.
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * These constructors only forward the element; neither operand is assigned here.
     */
    public PersistentLastMonthFunction(LogConstructorElement element) {
        super(element);
    }

    public PersistentLastMonthFunction(InstanceConstructorElement element) {
        super(element);
    }
}
