package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingFormatter;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingTimeLevelFormatter;
import com.calnolio.summa.shared.SummaTokens;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;

/**
 * Class representing a placeholder for a time level.
 */
public class ExcelReportingTimeLevelPlaceholder extends ExcelReportingPlaceholder {

    /**
     * Checks whether the given String value is a time level placeholder.
     *
     * @param value a String value
     * @return {@code true} if the String represents a time level placeholder, or {@code false} if it is not
     */
    static boolean isTimeLevel(String value) {
        // This is a prefix match, so a value followed by a qualifier or formatter still counts as
        // a time level.
        return SummaTokens.Dimensions.TIME_LEVEL.isStartOf(value);
    }

    /**
     * Creates a new {@code ExcelReportingTimeLevelPlaceholder}.
     *
     * @param cell the Excel cell this cell reference originates from
     * @param placeholder the placeholder name
     * @param qualifier the optional qualifier of the placeholder, or {@code null} if no qualifier is used
     * @param formatter the name of the formatter
     * @throws ExcelException if the {@code placeholder} is invalid
     */
    public ExcelReportingTimeLevelPlaceholder(ExcelCell cell, String placeholder, String qualifier, String formatter) throws ExcelException {
        super(cell, placeholder, qualifier, formatter);
    }

    @Override
    protected ExcelReportingFormatter getFormatter(String formatter) throws ExcelException {
        // Unlike the other placeholder formatters, this one also receives the source cell.
        return new ExcelReportingTimeLevelFormatter(formatter, getCell());
    }
}
