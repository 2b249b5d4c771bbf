package com.calnolio.summa.database.model.financial.calculated.persistentformula;

import com.calnolio.summa.database.model.financial.calculated.FormulaCalculationDelegate;
import com.calnolio.summa.shared.ValueArray;

import java.util.Map;

import ln.expression.formula.Formula;
import ln.expression.formula.FormulaBuilder;
import ln.expression.formula.builder.evaluation.EvaluableOperandsDataType;
import ln.imdb.Persistent;

/**
 * The root type of a stored formula tree. It extends EvaluableOperandsDataType so that any node
 * can be handed to a type evaluator as an operand, as PersistentBinaryFormula does. Each
 * implementation turns itself into an evaluable Formula, and inner nodes do this by recursing into
 * their children.
 */
@Persistent
public interface PersistentFormula extends EvaluableOperandsDataType {

    /**
     * Creates a {@link Formula} from this {@link PersistentFormula} to be evaluated.
     *
     * <br><br>
     * <i>
     * This method must be overridden by every {@link PersistentFormula} class.
     * A scheme for this implementation is shown below:
     * <pre>{@code
     *   @Override
     *   public Formula createEvaluableFormula(FormulaBuilder<Formula> formulaBuilder, java.util.function.Function<FormulaCalculationDelegate.Variable, ValueArray> variableValueGetter, Map<String, FormulaCalculationDelegate.Variable> variableLookup) {
     *       return formulaBuilder.create<TYPE>(<parameters>); //A constant.
     *       return formulaBuilder.create<TYPE>Function(<parameters>); //A function.
     *       return formulaBuilder.createVariable(<parameters>); //A variable.
     *   }
     * }</pre>
     * </i>
     *
     * @param formulaBuilder   the {@link FormulaBuilder} creating this {@link Formula}
     * @param variableGetter    a {@link java.util.function.Function} for the {@link com.calnolio.summa.database.model.financial.calculated.FormulaCalculationDelegate.Variable} to
     *                          retrieve the values that belong to it
     * @param variableLookup    a {@link Map} for variable retrieval
     * @return  the {@link Formula} that this {@link PersistentFormula} represents
     */
    Formula createEvaluableFormula(FormulaBuilder<Formula> formulaBuilder,
                                   java.util.function.Function<FormulaCalculationDelegate.Variable, ValueArray> variableGetter,
                                   Map<String, FormulaCalculationDelegate.Variable> variableLookup);
}
