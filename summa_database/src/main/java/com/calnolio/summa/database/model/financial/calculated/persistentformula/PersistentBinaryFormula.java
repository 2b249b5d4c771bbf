/*
 * Tree node that joins two persistent formula subtrees with one BinaryFunctionType. The
 * constructor rejects null, so every node always has both operands and an operation. Converting to
 * an evaluable Formula, reporting the result type and checking operand types are all forwarded to
 * the function type, which recurses into the operands.
 */
package com.calnolio.summa.database.model.financial.calculated.persistentformula;

import com.calnolio.summa.database.model.financial.calculated.FormulaCalculationDelegate;
import com.calnolio.summa.shared.ValueArray;

import java.util.Map;
import java.util.function.Function;

import ln.expression.formula.Formula;
import ln.expression.formula.FormulaBuilder;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.builder.evaluation.EvaluableOperandsDataType;

import org.jetbrains.annotations.NotNull;

public final class PersistentBinaryFormula implements PersistentFormula {
    private PersistentFormula firstOperand;
    private PersistentFormula secondOperand;
    private BinaryFunctionType functionType;

    /**
     * Nulls are rejected here with IllegalArgumentException so that conversion and type checks
     * later need no null handling. operand1 is kept as the first argument passed on to the
     * builder.
     */
    public PersistentBinaryFormula(PersistentFormula operand1, PersistentFormula operand2, BinaryFunctionType functionType) {
        if (operand1 == null) throw new IllegalArgumentException("Operand1 is null!");
        if (operand2 == null) throw new IllegalArgumentException("Operand2 is null!");
        if (functionType == null) throw new IllegalArgumentException("Function type is null!");
        this.firstOperand = operand1;
        this.secondOperand = operand2;
        this.functionType = functionType;
    }

    @Override
    public Formula createEvaluableFormula(FormulaBuilder<Formula> formulaBuilder, Function<FormulaCalculationDelegate.Variable, ValueArray> variableValueGetter, Map<String, FormulaCalculationDelegate.Variable> variableLookup) {
        // Recursion ends at leaves such as PersistentConstant, whose conversion makes no further
        // calls.
        return this.functionType.createFormula(this.firstOperand, this.secondOperand, formulaBuilder, variableValueGetter, variableLookup);
    }

    @Override
    public @NotNull EvaluableOperandsDataType.ResultDataType getResultDataType() {
        return this.functionType.getResultDataType();
    }

    /**
     * Evaluates the data type of both operands.
     *
     * @throws FormulaEvaluationException If this node or one of its operands has an invalid data type.
     */
    @Override
    public void evaluateOperandsDataType() throws FormulaEvaluationException {
        // The two operands go through the varargs parameter, so the evaluator receives an array of
        // length two with the first operand at index 0.
        this.functionType.evaluate(this.firstOperand, this.secondOperand);
    }
}
