/*
 * Maps each two-operand operation of a persistent formula to the matching FormulaBuilder call and
 * to the type rules for its operands and result. When a PersistentBinaryFormula is turned into an
 * evaluable Formula, it calls createFormula on its constant. That call first converts both operand
 * subtrees with the same builder, variable getter and lookup, then joins the two results with the
 * builder function for that operation. Type checking goes through evaluate, which hands the
 * operands to the evaluator fixed for each constant, and getResultDataType reports what the node
 * yields. ADD, MUL, EXP, SUB and DIV take numeric operands and yield numeric; the six comparisons
 * take numeric operands and yield logic; AND and OR take logic operands and yield logic.
 */
package com.calnolio.summa.database.model.financial.calculated.persistentformula;

import com.calnolio.summa.database.model.financial.calculated.FormulaCalculationDelegate;
import com.calnolio.summa.shared.ValueArray;

import java.util.Map;
import java.util.function.Function;

import ln.expression.formula.Formula;
import ln.expression.formula.FormulaBuilder;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.builder.evaluation.BinaryOperandDataTypeEvaluator;
import ln.expression.formula.builder.evaluation.DataTypeEvaluator;
import ln.expression.formula.builder.evaluation.EvaluableOperandsDataType;

import org.jetbrains.annotations.NotNull;

/**
 * The enum is itself a DataTypeEvaluator, so any constant can be passed wherever an evaluator is
 * expected; its check is not implemented here but forwarded to the evaluator each constant was
 * built with.
 */
public enum BinaryFunctionType implements DataTypeEvaluator {
    /**
     * Numeric operands, numeric result. Java evaluates call arguments left to right, so operand1's
     * subtree is converted before operand2's, and any builder work happens in that order.
     */
    ADD(BinaryOperandDataTypeEvaluator.NUMERIC, EvaluableOperandsDataType.ResultDataType.NUMERIC) {
        @Override
        Formula createFormula(PersistentFormula operand1, PersistentFormula operand2, FormulaBuilder<Formula> formulaBuilder, Function<FormulaCalculationDelegate.Variable, ValueArray> variableValueGetter, Map<String, FormulaCalculationDelegate.Variable> variableLookup) {
            return formulaBuilder.createAddFunction(
                    operand1.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup),
                    operand2.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup));
        }
    },
    MUL(BinaryOperandDataTypeEvaluator.NUMERIC, EvaluableOperandsDataType.ResultDataType.NUMERIC) {
        @Override
        Formula createFormula(PersistentFormula operand1, PersistentFormula operand2, FormulaBuilder<Formula> formulaBuilder, Function<FormulaCalculationDelegate.Variable, ValueArray> variableValueGetter, Map<String, FormulaCalculationDelegate.Variable> variableLookup) {
            return formulaBuilder.createMulFunction(
                    operand1.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup),
                    operand2.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup));
        }
    },
    /**
     * Operand order is significant: operand1's formula is the first argument to createExpFunction
     * and operand2's the second, so swapping the operands of a node changes the formula that gets
     * built.
     */
    EXP(BinaryOperandDataTypeEvaluator.NUMERIC, EvaluableOperandsDataType.ResultDataType.NUMERIC) {
        @Override
        Formula createFormula(PersistentFormula operand1, PersistentFormula operand2, FormulaBuilder<Formula> formulaBuilder, Function<FormulaCalculationDelegate.Variable, ValueArray> variableValueGetter, Map<String, FormulaCalculationDelegate.Variable> variableLookup) {
            return formulaBuilder.createExpFunction(
                    operand1.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup),
                    operand2.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup));
        }
    },
    /**
     * For a node built as new PersistentBinaryFormula(new PersistentConstant(5), new
     * PersistentConstant(3), SUB), createSubFunction receives the constant-5 formula first and the
     * constant-3 formula second.
     */
    SUB(BinaryOperandDataTypeEvaluator.NUMERIC, EvaluableOperandsDataType.ResultDataType.NUMERIC) {
        @Override
        Formula createFormula(PersistentFormula operand1, PersistentFormula operand2, FormulaBuilder<Formula> formulaBuilder, Function<FormulaCalculationDelegate.Variable, ValueArray> variableValueGetter, Map<String, FormulaCalculationDelegate.Variable> variableLookup) {
            return formulaBuilder.createSubFunction(
                    operand1.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup),
                    operand2.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup));
        }
    },
    /**
     * As with SUB and EXP, the argument order follows the operand order of the node, so operand1
     * is passed first to createDivFunction.
     */
    DIV(BinaryOperandDataTypeEvaluator.NUMERIC, EvaluableOperandsDataType.ResultDataType.NUMERIC) {
        @Override
        Formula createFormula(PersistentFormula operand1, PersistentFormula operand2, FormulaBuilder<Formula> formulaBuilder, Function<FormulaCalculationDelegate.Variable, ValueArray> variableValueGetter, Map<String, FormulaCalculationDelegate.Variable> variableLookup) {
            return formulaBuilder.createDivFunction(
                    operand1.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup),
                    operand2.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup));
        }
    },
    /**
     * The comparisons still check their operands with the NUMERIC evaluator, but they report LOGIC
     * as their result, so a comparison node can be an operand of AND or OR.
     */
    EQUAL(BinaryOperandDataTypeEvaluator.NUMERIC, EvaluableOperandsDataType.ResultDataType.LOGIC) {
        @Override
        Formula createFormula(PersistentFormula operand1, PersistentFormula operand2, FormulaBuilder<Formula> formulaBuilder, Function<FormulaCalculationDelegate.Variable, ValueArray> variableValueGetter, Map<String, FormulaCalculationDelegate.Variable> variableLookup) {
            return formulaBuilder.createEqualFunction(
                    operand1.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup),
                    operand2.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup));
        }
    },
    GREATER_THAN(BinaryOperandDataTypeEvaluator.NUMERIC, EvaluableOperandsDataType.ResultDataType.LOGIC) {
        @Override
        Formula createFormula(PersistentFormula operand1, PersistentFormula operand2, FormulaBuilder<Formula> formulaBuilder, Function<FormulaCalculationDelegate.Variable, ValueArray> variableValueGetter, Map<String, FormulaCalculationDelegate.Variable> variableLookup) {
            return formulaBuilder.createGreaterThanFunction(
                    operand1.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup),
                    operand2.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup));
        }
    },
    GREATER_OR_EQUAL(BinaryOperandDataTypeEvaluator.NUMERIC, EvaluableOperandsDataType.ResultDataType.LOGIC) {
        @Override
        Formula createFormula(PersistentFormula operand1, PersistentFormula operand2, FormulaBuilder<Formula> formulaBuilder, Function<FormulaCalculationDelegate.Variable, ValueArray> variableValueGetter, Map<String, FormulaCalculationDelegate.Variable> variableLookup) {
            return formulaBuilder.createGreaterOrEqualFunction(
                    operand1.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup),
                    operand2.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup));
        }
    },
    SMALLER_THAN(BinaryOperandDataTypeEvaluator.NUMERIC, EvaluableOperandsDataType.ResultDataType.LOGIC) {
        @Override
        Formula createFormula(PersistentFormula operand1, PersistentFormula operand2, FormulaBuilder<Formula> formulaBuilder, Function<FormulaCalculationDelegate.Variable, ValueArray> variableValueGetter, Map<String, FormulaCalculationDelegate.Variable> variableLookup) {
            return formulaBuilder.createSmallerThanFunction(
                    operand1.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup),
                    operand2.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup));
        }
    },
    SMALLER_OR_EQUAL(BinaryOperandDataTypeEvaluator.NUMERIC, EvaluableOperandsDataType.ResultDataType.LOGIC) {
        @Override
        Formula createFormula(PersistentFormula operand1, PersistentFormula operand2, FormulaBuilder<Formula> formulaBuilder, Function<FormulaCalculationDelegate.Variable, ValueArray> variableValueGetter, Map<String, FormulaCalculationDelegate.Variable> variableLookup) {
            return formulaBuilder.createSmallerOrEqualFunction(
                    operand1.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup),
                    operand2.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup));
        }
    },
    /**
     * This is the last of the six comparison constants that share the NUMERIC-operand,
     * LOGIC-result pairing.
     */
    NOT_EQUAL(BinaryOperandDataTypeEvaluator.NUMERIC, EvaluableOperandsDataType.ResultDataType.LOGIC) {
        @Override
        Formula createFormula(PersistentFormula operand1, PersistentFormula operand2, FormulaBuilder<Formula> formulaBuilder, Function<FormulaCalculationDelegate.Variable, ValueArray> variableValueGetter, Map<String, FormulaCalculationDelegate.Variable> variableLookup) {
            return formulaBuilder.createNotEqualFunction(
                    operand1.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup),
                    operand2.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup));
        }
    },
    /**
     * AND and OR are the only constants that use BinaryOperandDataTypeEvaluator.LOGIC instead of
     * NUMERIC for their operand check.
     */
    AND(BinaryOperandDataTypeEvaluator.LOGIC, EvaluableOperandsDataType.ResultDataType.LOGIC) {
        @Override
        Formula createFormula(PersistentFormula operand1, PersistentFormula operand2, FormulaBuilder<Formula> formulaBuilder, Function<FormulaCalculationDelegate.Variable, ValueArray> variableValueGetter, Map<String, FormulaCalculationDelegate.Variable> variableLookup) {
            return formulaBuilder.createAndFunction(
                    operand1.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup),
                    operand2.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup));
        }
    },
    OR(BinaryOperandDataTypeEvaluator.LOGIC, EvaluableOperandsDataType.ResultDataType.LOGIC) {
        @Override
        Formula createFormula(PersistentFormula operand1, PersistentFormula operand2, FormulaBuilder<Formula> formulaBuilder, Function<FormulaCalculationDelegate.Variable, ValueArray> variableValueGetter, Map<String, FormulaCalculationDelegate.Variable> variableLookup) {
            return formulaBuilder.createOrFunction(
                    operand1.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup),
                    operand2.createEvaluableFormula(formulaBuilder, variableValueGetter, variableLookup));
        }
    };

    /**
     * This is the operand check that evaluate runs. It is fixed per constant in the constructor
     * and, by its annotation, is expected never to be null.
     */
    private final @NotNull DataTypeEvaluator evaluator;
    /**
     * Returned unchanged by getResultDataType, and through it by
     * PersistentBinaryFormula.getResultDataType.
     */
    private final EvaluableOperandsDataType.ResultDataType resultDataType;

    /**
     * Enum constructors are implicitly private, so this runs once per constant when the enum class
     * is initialised, and the pairing can't be changed afterwards.
     */
    BinaryFunctionType(@NotNull DataTypeEvaluator evaluator, @NotNull EvaluableOperandsDataType.ResultDataType resultDataType) {
        this.evaluator = evaluator;
        this.resultDataType = resultDataType;
    }

    /**
     * Being final, no constant body can replace the check. It only forwards the operand array, so
     * any FormulaEvaluationException the evaluator throws reaches the caller unchanged.
     */
    @Override
    public final void evaluate(@NotNull EvaluableOperandsDataType... operandsDataType) throws FormulaEvaluationException {
        this.evaluator.evaluate(operandsDataType);
    }

    /**
     * Abstract, so every constant must supply a body, and package-private, so outside code reaches
     * it only through PersistentBinaryFormula.createEvaluableFormula. The whole tree is built with
     * the single builder, getter and lookup passed down here.
     */
    abstract Formula createFormula(PersistentFormula operand1, PersistentFormula operand2, FormulaBuilder<Formula> formulaBuilder, java.util.function.Function<FormulaCalculationDelegate.Variable, ValueArray> variableValueGetter, Map<String, FormulaCalculationDelegate.Variable> variableLookup);

    /**
     * Final and package-private, this gives the result type chosen at construction, which is LOGIC
     * for comparisons, AND and OR and NUMERIC for the rest.
     */
    final @NotNull EvaluableOperandsDataType.ResultDataType getResultDataType() {
        return this.resultDataType;
    }
}
