package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.lisa.util.UnitNumber;

import org.jetbrains.annotations.NotNull;

/**
 * {@link WebReportColumn} which represents the difference between the values of two other columns.
 *
 */
public class AbsoluteDifferenceColumn extends AbstractDifferenceColumn {

    public AbsoluteDifferenceColumn(@NotNull ValueColumn first, @NotNull ValueColumn second) {
        super(first, second);
    }

    /**
     * Returns second minus first, expressed with the first number's decimals. The second value is
     * rescaled from its own decimals to the first's before subtracting.
     */
    @Override
    @NotNull
    protected FormattedNumber getDifferenceValue(@NotNull FormattedNumber firstNumber, @NotNull FormattedNumber secondNumber) {
        int sameDecimals = firstNumber.getDecimals();
        long firstValue = firstNumber.longValue();
        long secondValue = MathUtil.convertLegacy(secondNumber.longValue(), secondNumber.getDecimals(), sameDecimals);
        if (firstNumber instanceof UnitNumber) {
            // if first is a UnitNumber then the result keeps its unit
            return new UnitNumber(secondValue - firstValue, sameDecimals, false, firstNumber.getUnitName());
        }
        // Plain numbers, and a UnitNumber given only as the second, yield a FormattedNumber
        // without a unit.
        return new FormattedNumber(secondValue - firstValue, sameDecimals, false);
    }

}
