package com.calnolio.summa.shared.calculated;

import com.calnolio.base.sugar.Checks;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.shared.EmptyValueArray;
import com.calnolio.summa.shared.ValueArray;

import java.util.ArrayList;
import java.util.List;

import ln.expression.formula.Formula;
import ln.expression.formula.FormulaContext;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.FormulaResult;
import ln.expression.formula.builder.function.FunctionValueCalculator;
import ln.expression.formula.component.DoubleConstant;

import org.jetbrains.annotations.NotNull;

public final class LastMonthFunctionValueCalculator implements FunctionValueCalculator {
    private final Formula monthCountFormula;
    private final Formula valueFormula;

    public LastMonthFunctionValueCalculator(@NotNull final Formula monthCountFormula, @NotNull final Formula valueFormula) {
        this.monthCountFormula = monthCountFormula;
        this.valueFormula = valueFormula;
    }

    @NotNull
    public FormulaResult calculateValue(@NotNull final FormulaContext context) throws FormulaEvaluationException {
        // The context must be a ValueArray.Context; any other FormulaContext makes this cast throw
        // ClassCastException before anything is evaluated.
        final ValueArray.Context contextCast = (ValueArray.Context) context;
        // months counts only the months before the last one, so a requested count of 3 gives 2
        // here.
        final int months = evaluateMonthCount(contextCast);
        final int outputDecimals = contextCast.getDecimalDigits();

        try {
            // A requested count below 1 makes months negative and fails here, as does a value
            // formula that is not a ValueArray.
            if (months < 0 || !(valueFormula instanceof ValueArray)) {
                throw new FormulaEvaluationException();
            } else if (valueFormula instanceof EmptyValueArray) {
                return toDoubleConstant(0, outputDecimals);
            }

            final Period period = contextCast.getPeriod();
            final byte getType = contextCast.getGetType();
            long sum = 0;

            // Earlier months come oldest first, and the last month is appended after them, so a
            // count of 3 gives offsets -2, -1 and then the last month itself.
            final List<Period> previousMonths = getPreviousMonths(period, months);
            previousMonths.add(period.getLastMonth());
            for (final Period p : previousMonths) {
                sum += ((ValueArray) valueFormula).getViewValue(p, getType);
            }

            // Values are summed as scaled integers; they are rescaled only when the array's
            // decimal digits differ from the output's.
            if (((ValueArray) valueFormula).getDecimalDigits() != outputDecimals) {
                sum = MathUtil.convert(sum, ((ValueArray) valueFormula).getDecimalDigits(), outputDecimals);
            }

            return toDoubleConstant(sum, outputDecimals);
        } catch (FormulaEvaluationException e) {
            throw toFormulaException(e);
        }
    }

    private int evaluateMonthCount(final ValueArray.Context context) throws FormulaEvaluationException {
        int count;
        try {
            // A constant count is read directly without the context; intValue truncates any
            // fraction, so 2.9 becomes 2 and then 1 is returned.
            if (monthCountFormula instanceof DoubleConstant) {
                count = ((DoubleConstant) monthCountFormula).getFormulaValue().intValue();
                return count - 1;
            }
        } catch (FormulaEvaluationException e) {
            throw toFormulaException(e);
        }

        // Any other formula must evaluate to a DoubleConstant in this context, otherwise
        // checkState fails.
        final FormulaResult monthCount = monthCountFormula.getFormulaValue(context);
        Checks.checkState(monthCount instanceof DoubleConstant, "At this point a DoubleConstant is expected!");
        count = ((DoubleConstant) monthCount).getFormulaValue().intValue();

        return count - 1;
    }

    private List<Period> getPreviousMonths(final Period period, final int months) {
        final List<Period> result = new ArrayList<>();
        Month m = period.getLastMonth();
        for (int i = months; i >= 1; i--) {
            // getMonth may return null for an offset, in which case createMonth builds the month
            // for the same offset.
            Month m1 = m.getMonth(-i);
            if (m1 == null) {
                m1 = m.createMonth(-i);
            }
            result.add(m1);
        }
        return result;
    }

    private DoubleConstant toDoubleConstant(final long value, final int decimals) {
        // Turns a scaled integer back into a double, e.g. 12345 with 2 decimals gives 123.45.
        final double db = value / Math.pow(10, decimals);
        return new DoubleConstant(db);
    }

    private static FormulaEvaluationException toFormulaException(final FormulaEvaluationException error) {
        return error;
    }
}
