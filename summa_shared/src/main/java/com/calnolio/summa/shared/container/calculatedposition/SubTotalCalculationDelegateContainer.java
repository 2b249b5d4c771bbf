/*
 * Holds the settings of a subtotal calculated position, which are a single partial-sum flag that
 * createCopy carries over. It also supplies SubTotalFormula, which adds up the values of a fixed
 * set of ValueArrays. Validation never reports an error.
 */
package com.calnolio.summa.shared.container.calculatedposition;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.summa.shared.CalculatedPositionType;
import com.calnolio.summa.shared.ValueArray;

import java.util.Arrays;

import ln.base_data.i18n.UIText;
import ln.expression.formula.Formula;
import ln.expression.formula.FormulaContext;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.FormulaResult;
import ln.expression.formula.component.DoubleConstant;

import org.jetbrains.annotations.NotNull;

public class SubTotalCalculationDelegateContainer extends CalculationDelegateContainer {

    private boolean partialSum;

    public SubTotalCalculationDelegateContainer() {
        super(CalculatedPositionType.SUBTOTAL);
    }

    @Override
    public CalculationDelegateContainer createCopy() {
        SubTotalCalculationDelegateContainer subTotalCalculationDelegateContainer = new SubTotalCalculationDelegateContainer();
        subTotalCalculationDelegateContainer.setPartialSum(this.partialSum);
        return subTotalCalculationDelegateContainer;
    }

    public boolean isPartialSum() {
        return partialSum;
    }

    public void setPartialSum(boolean partialSum) {
        this.partialSum = partialSum;
    }

    @Override
    public @NotNull UIText validate() {
        return UIText.NIL;
    }

    @Override
    public HelpID getHelpId() {
        return HelpID.create("SubTotalCalculationDelegateContainer");
    }

    /**
     * Every text form of this formula is the fixed marker "-SubTotal-", and its precedence is
     * Integer.MAX_VALUE.
     */
    public static class SubTotalFormula implements Formula {

        private final ValueArray[] values;

        public SubTotalFormula(ValueArray[] definingValues) {
            // Copies the array so later writes into the caller's array slots do not change the
            // summed set, though the ValueArray objects themselves are shared. A null array fails
            // here with a NullPointerException.
            this.values = Arrays.copyOf(definingValues, definingValues.length);
        }

        @Override
        public FormulaResult getFormulaValue(FormulaContext context) throws FormulaEvaluationException {
            // Starts at 0.0, so an empty array gives a subtotal of 0.0. Each value must evaluate
            // to a DoubleConstant or the cast throws ClassCastException. Example: values
            // evaluating to 2.5 and 4.0 give DoubleConstant 6.5.
            double result = 0.0;
            for (ValueArray value : values) {
                result += ((DoubleConstant) value.getFormulaValue(context)).getFormulaValue();
            }
            return new DoubleConstant(result);
        }

        @Override
        public String toEditString(FormulaContext context) {
            return toString();
        }

        @Override
        public String toPersistentString() {
            return toString();
        }

        @Override
        public String toDisplayString(FormulaContext context) {
            return toString();
        }

        @Override
        public String toString() {
            return "-SubTotal-";
        }

        @Override
        public int getPrecedence() {
            return Integer.MAX_VALUE;
        }
    }

}
