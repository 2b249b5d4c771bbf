package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.WrongDateException;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.text.DecimalFormat;

import ln.base_data.InvalidDataException;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

/**
 * Utility class to parse special value query parameters.
 *
 */
final class ColumnValueParser {

    /**
     * Pads to at least two digits for the month part, e.g. 2 becomes "02" and 11 stays "11".
     */
    private static final DecimalFormat twoDigitFormat = new DecimalFormat("00");
    /**
     * Pads to at least four digits for the year part, e.g. 7 becomes "0007"; a year above 9999
     * keeps all its digits.
     */
    private static final DecimalFormat fourDigitFormat = new DecimalFormat("0000");

    /**
     * Parses a single value. The string is converted to the type of the given attribute.
     *
     * @param attribute the attribute used for a filter.
     * @param value the string to parse.
     * @return the value parsed from the string.
     * @throws LNActionException if the string cannot be interpreted for the type of the attribute.
     * @throws IllegalArgumentException if the attribute type is unknown (this should not normally be the case).
     */
    static Object parseValue(PersistentAttribute attribute, String value) throws LNActionException {
        // Each type code maps to the Java type returned below. An unknown code raises
        // IllegalArgumentException instead of LNActionException, so callers catching only
        // LNActionException will not see it.
        switch (attribute.getType()) {
            case 1:
                return value;
            case 2:
                try {
                    // A null or non-numeric value, e.g. "12a", ends up in the catch below and is
                    // reported with the attribute key.
                    return Long.parseLong(value);
                } catch (NumberFormatException e) {
                    throw LNActionException.createInternalError(UIText.textDE(
                            "Die ID '%1' konnte nicht als Ganzzahl für das Attribut '%2' interpretiert werden!")
                            .param("%1", Text.safeValueOf(value))
                            .param("%2", Text.valueOf(attribute.getKey())).build(),
                            e);
                }
            case 3:
                try {
                    // This uses Java number syntax, e.g. "1.5" or "1e3". A locale decimal comma
                    // such as "1,5" is rejected.
                    return Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    throw LNActionException.createInternalError(UIText.textDE(
                            "Der Wert '%1' konnte nicht als Fließkommazahl für das Attribut '%2' interpretiert "
                                    + "werden!").param("%1", Text.safeValueOf(value))
                            .param("%2", Text.valueOf(attribute.getKey())).build(),
                            e);
                }
            case 4:
                try {
                    // Parsed in the data format of the UI locale. The result is the integer form
                    // of the date, not a Date object.
                    return ((ln.base_data.time.point.Date) ln.base_data.time.point.Date.TYPE.parse(
                            Text.valueOf(value),
                            UILocaleManager.getInstance().getDataFormatContext())).getDateAsInteger();
                } catch (InvalidDataException e) {
                    throw LNActionException.createInternalError(UIText.textDE(
                            "Der Wert '%1' konnte nicht als Datum für das Attribut '%2' interpretiert werden!")
                            .param("%1", Text.safeValueOf(value))
                            .param("%2", Text.valueOf(attribute.getKey())).build(),
                            e);
                }
            case 5:
                // Matching ignores case, so "TRUE" and "True" are accepted. A null value matches
                // neither literal.
                if (Boolean.TRUE.toString().equalsIgnoreCase(value)) {
                    return true;
                } else if (Boolean.FALSE.toString().equalsIgnoreCase(value)
                        || StringUtil.isEmpty(value)) {
                    return false;
                }
                // Any other text, e.g. "yes" or "1", is rejected.
                throw LNActionException.createInternalError(UIText.textDE(
                        "Der Wert '%1' konnte nicht als Wahr/Falsch-Wert für das Attribut '%2' interpretiert "
                                + "werden!").param("%1", Text.safeValueOf(value))
                        .param("%2", Text.valueOf(attribute.getKey())).build());
            default:
                throw new IllegalArgumentException("unknown type for attribute: "
                        + attribute.getType());
        }
    }

    /**
     * Creates a {@link Month} object from the format "YYYY-MM", e.g. "2007-01".
     *
     * @param period period like "2007-01"
     * @return a matching Month object, or null if the period is empty.
     * @throws LNActionException if the given period is not a valid Date.
     */
    public static Month createMonth(String period) throws LNActionException {
        // An empty period means "no month", so callers must handle the null result.
        if(StringUtil.isEmpty(period)) {
            return null;
        }
        // Checking the length and the dash position first keeps the substrings below within
        // bounds. "2007-1" and "07-2007" fail here.
        if (period.length() != 7 || period.indexOf('-') != 4) {
            throw LNActionException.createInternalError(UIText.textDE(
                    "Die Periode '%1' ist nicht im Format 'YYYY-MM' angegeben!").param("%1",
                            Text.valueOf(period)).build());
        }
        final int year;
        final int month;
        try {
            year = Integer.parseInt(period.substring(0, 4));
            month = Integer.parseInt(period.substring(5, 7));
        } catch (NumberFormatException e) {
            throw LNActionException.createInternalError(UITextBlock.textDE(
                    "Es wurde beim Parsen der Periode '%1' die folgende Fehlermeldung erzeugt: %2").param("%1",
                            Text.valueOf(period)).param("%2", LNException.getMessageDataFrom(e)).build(),
                    e);
        }
        try {
            // The range check is left to Month.create, so "2007-13" passes the format check and
            // fails here with its own message.
            return Month.create(year, month);
        } catch (WrongDateException e) {
            throw LNActionException.createInternalError(UIText.textDE(
                    "Die Periode '%1' ist kein gültiger Monat!").param("%1", Text.valueOf(period)).build(),
                    e);
        }
    }

    /**
     * Formats the key of a month in the forms "YYYY-MM", e.g. 2009-02 for February, 2009.
     *
     * @param month month to format.
     * @return text used to represent the month.
     */
    static synchronized String formatMonth(Month month) {
        // This is the inverse of createMonth, e.g. February 2009 gives "2009-02".
        return fourDigitFormat.format(month.getYear()) + "-"
                + twoDigitFormat.format(month.getMonthOfYear());
    }

    /**
     * The class only has static helpers and must not be instantiated.
     */
    private ColumnValueParser() {
        throw new AssertionError("snh");
    }
}
