package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.servlet.rest.webclient.container.CellValue;
import com.calnolio.summa.servlet.rest.webclient.structure.RowDimensionProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Base for columns whose cell combines the number values that two ValueColumns report for the same
 * row. Subclasses define only how the two numbers are combined.
 */
public abstract class AbstractDifferenceColumn implements WebReportColumn {

    @NotNull
    private final ValueColumn firstColumn;
    @NotNull
    private final ValueColumn secondColumn;

    public AbstractDifferenceColumn(@NotNull ValueColumn first, @NotNull ValueColumn second) {
        this.firstColumn = first;
        this.secondColumn = second;
    }

    /**
     * Final so that both columns are always read for the same row and the result is always wrapped
     * as a formatted-number cell.
     */
    @Override
    @NotNull
    public final CellValue getValue(@NotNull RowDimensionProvider row) {
        FormattedNumber firstNumber = firstColumn.getNumberValue(row);
        FormattedNumber secondNumber = secondColumn.getNumberValue(row);
        // The order of the arguments matters: AbsoluteDifferenceColumn subtracts the first from
        // the second.
        return CellValue.ofFormattedNumber(getDifferenceValue(firstNumber, secondNumber));
    }

    /**
     * Calculates the difference {@link FormattedNumber}.
     *
     * @param firstNumber  the first {@link FormattedNumber} of the difference
     * @param secondNumber the second {@link FormattedNumber} of the difference
     * @return the difference {@link FormattedNumber}
     */
    @NotNull
    protected abstract FormattedNumber getDifferenceValue(@NotNull FormattedNumber firstNumber, @NotNull FormattedNumber secondNumber);
}
