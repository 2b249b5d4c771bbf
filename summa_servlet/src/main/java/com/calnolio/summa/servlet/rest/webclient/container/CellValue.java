package com.calnolio.summa.servlet.rest.webclient.container;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.servlet.rest.jackson.serdes.CellValueSerializer;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @brief This structure contains certain details on a value that is supposed to be displayed in a cell on the user interface for web reports.
 *        Each cell value has a formatted value that can directly be displayed to the user.
 *        For numbers, the plain numeric value and the original FormattedNumber are provided as well.
 *        For string values, only the formatted value is set.
 */
@JsonSerialize(using = CellValueSerializer.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CellValue {
    private final String formattedValue;
    private final String value;
    private final FormattedNumber formattedNumber;
    
    private CellValue(@NotNull String formattedValue, @Nullable String value, @Nullable FormattedNumber formattedNumber) {
        this.formattedValue = formattedValue;
        this.value = value;
        this.formattedNumber = formattedNumber;
    }

    @NotNull
    public static CellValue ofFormattedNumber(@NotNull FormattedNumber number) {
        // A long value of Long.MAX_VALUE or Long.MIN_VALUE is sent as the text "Infinity" or
        // "-Infinity" rather than as digits.
        long longValue = number.longValue();
        if (Long.MAX_VALUE == longValue)
            return new CellValue(number.toString(), "Infinity", number);
        else if (Long.MIN_VALUE == longValue)
            return new CellValue(number.toString(), "-Infinity", number);
        // Locale.US keeps the decimal separator a dot whatever the server locale; precision
        // follows the number's decimals, e.g. 2 decimals and 1234.5 give "1234.50".
        return new CellValue(number.toString(), String.format(Locale.US, "%." + number.getDecimals() + "f", number.doubleValue()), number);
    }

    @NotNull
    public static CellValue ofString(@NotNull String text) {
        // Strings carry no plain value and no FormattedNumber; both stay null.
        return new CellValue(text, null, null);
    }

    public String getFormattedValue() {
        return formattedValue;
    }

    public String getValue() {
        return value;
    }

    public FormattedNumber getFormattedNumber() {
        return formattedNumber;
    }
}
