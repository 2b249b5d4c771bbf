/*
 * Leaf of a persistent formula tree that holds one fixed double; on conversion it ignores the
 * variable getter and lookup and asks the builder for a double constant.
 */
package com.calnolio.summa.database.model.financial.calculated.persistentformula;

import com.calnolio.summa.database.model.financial.calculated.FormulaCalculationDelegate;
import com.calnolio.summa.shared.ValueArray;

import java.util.Map;

import ln.expression.formula.Formula;
import ln.expression.formula.FormulaBuilder;

public final class PersistentConstant implements PersistentFormula {
    private double value;

    /**
     * No check is made, so any double is stored as given, including NaN and infinities.
     */
    public PersistentConstant(double value) {
        this.value = value;
    }

    @Override
    public Formula createEvaluableFormula(FormulaBuilder<Formula> formulaBuilder, java.util.function.Function<FormulaCalculationDelegate.Variable, ValueArray> variableValueGetter, Map<String, FormulaCalculationDelegate.Variable> variableLookup) {
        return formulaBuilder.createDoubleConstant(this.value);
    }
}
