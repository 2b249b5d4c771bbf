/*
 * Validates and applies the name formats of period members, where a format is literal text with
 * tokens enclosed in percent signs. validateFormat rejects blank formats, unbalanced percent signs
 * and any token not in KNOWN_TOKENS. formatPeriod replaces each token with a value taken from a
 * period's first or last month, either in calendar terms or relative to a fiscal year that starts
 * at a given month. getFiscalMonth and getQuarterOfMonth supply the fiscal month and quarter
 * numbers it substitutes.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;

import java.util.HashSet;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.FormatUtil;
import ln.base_util.StringUtil;

class PeriodFormatHandler {
    private static final String YEAR_TOKEN = "%YYYY%";

    private static final String SHORT_YEAR_TOKEN = "%YY%";

    private static final String FIRST_YEAR_TOKEN = "%FIRST_YYYY%";

    private static final String FIRST_SHORT_YEAR_TOKEN = "%FIRST_YY%";

    private static final String LAST_YEAR_TOKEN = "%LAST_YYYY%";

    private static final String LAST_SHORT_YEAR_TOKEN = "%LAST_YY%";

    private static final String FISCAL_YEAR_TOKEN = "%FYYY%";

    private static final String FISCAL_SHORT_YEAR_TOKEN = "%FY%";

    private static final String FIRST_FISCAL_YEAR_TOKEN = "%FIRST_FYYY%";

    private static final String FIRST_FISCAL_SHORT_YEAR_TOKEN = "%FIRST_FY%";

    private static final String LAST_FISCAL_YEAR_TOKEN = "%LAST_FYYY%";

    private static final String LAST_FISCAL_SHORT_YEAR_TOKEN = "%LAST_FY%";

    private static final String QUARTER_TOKEN = "%Q%";

    private static final String MONTH_TOKEN = "%MM%";

    private static final String SHORT_MONTH_TOKEN = "%M%";

    private static final String FIRST_MONTH_TOKEN = "%FIRST_MM%";

    private static final String FIRST_SHORT_MONTH_TOKEN = "%FIRST_M%";

    private static final String LAST_MONTH_TOKEN = "%LAST_MM%";

    private static final String LAST_SHORT_MONTH_TOKEN = "%LAST_M%";

    private static final String PERIOD_PADDED_TOKEN = "%PP%";

    private static final String PERIOD_TOKEN = "%P%";

    private static final String PERCENT_TOKEN = "%PERCENT%";

    /**
     * Token names without their enclosing percent signs, which is the form validateFormat gets
     * after splitting on '%'.
     */
    private static final Set<String> KNOWN_TOKENS = new HashSet<String>() {
        {
            add("YYYY");
            add("FIRST_YYYY");
            add("LAST_YYYY");
            add("YY");
            add("FIRST_YY");
            add("LAST_YY");
            add("FYYY");
            add("FIRST_FYYY");
            add("LAST_FYYY");
            add("FY");
            add("FIRST_FY");
            add("LAST_FY");
            add("Q");
            add("MM");
            add("M");
            add("FIRST_M");
            add("FIRST_MM");
            add("LAST_M");
            add("LAST_MM");
            add("PP");
            add("P");
            add("PERCENT");
        }
    };

    private PeriodFormatHandler() {}

    /**
     * Calls trim on the format, so a null format throws NullPointerException; a blank format is
     * rejected as empty.
     */
    static void validateFormat(String format) {
        if (StringUtil.isEmpty(format.trim()))
            throw new IllegalUserActionException(UIText.DE("Die Formatierung des Elementnamens ist leer. Bitte geben Sie ein g\u00fcltiges Format an!"));
        // Example: "%MM%.%YYYY%" splits into "", "MM", ".", "YYYY", "". split keeps trailing empty
        // strings, so an even number of parts means an unclosed '%' and is rejected. In "%%" and
        // "a%%b" the token part is "", which is not known, so those formats are rejected as well.
        String[] parts = format.split("%", -1);
        if (parts.length % 2 == 0)
            throw new IllegalUserActionException(UIText.textDE("Das Format '%1' ist ung\u00fcltig!")
                    .param("%1", Text.safeValueOf(format)).build());
        // tokens sit between pairs of '%', so every odd part must be a known token
        for (int i = 1; i < parts.length; i += 2) {
            String part = parts[i];
            if (!KNOWN_TOKENS.contains(part))
                throw new IllegalUserActionException(UIText.textDE("Das Format '%1' ist ung\u00fcltig!")
                        .param("%1", Text.safeValueOf(format)).build());
        }
    }

    /**
     * Computes the fiscal values first, then replaces the tokens. Take startOfFiscalYear 4 and a
     * period whose first month is month 2 of 2024. The fiscal year is 2023 and the fiscal month is
     * 11, so %Q% becomes Q4, %PP% becomes 11 and %LAST_FYYY% becomes 2024, while %MM% stays the
     * calendar 02 and %YYYY% stays 2024.
     */
    public static String formatPeriod(Period period, String format, int startOfFiscalYear) {
        String result = format;
        Month firstMonth = period.getFirstMonth();
        Month lastMonth = period.getLastMonth();
        int normalFirstMonth = firstMonth.getMonthOfYear();
        int fiscalMonth = getFiscalMonth(firstMonth, startOfFiscalYear);
        int normalLastMonth = lastMonth.getMonthOfYear();
        // The fiscal year is named after the calendar year in which it began.
        int startOfYear = (normalFirstMonth < startOfFiscalYear) ? (firstMonth.getYear() - 1) : firstMonth.getYear();
        int fiscalYear = startOfYear;
        String fiscalYearStr = Integer.toString(fiscalYear);
        result = StringUtil.replace(result, "%FYYY%", fiscalYearStr);
        result = StringUtil.replace(result, "%FIRST_FYYY%", fiscalYearStr);
        // The two-digit forms drop the first two characters of the year, so 2023 gives 23.
        result = StringUtil.replace(result, "%FY%", fiscalYearStr.substring(2));
        result = StringUtil.replace(result, "%FIRST_FY%", fiscalYearStr.substring(2));
        // A fiscal year starting in January ends in the same calendar year; any later start ends
        // in the next one.
        int fiscalLastYear = (startOfFiscalYear == 1) ? fiscalYear : (fiscalYear + 1);
        String fiscalLastYearStr = Integer.toString(fiscalLastYear);
        result = StringUtil.replace(result, "%LAST_FYYY%", fiscalLastYearStr);
        result = StringUtil.replace(result, "%LAST_FY%", fiscalLastYearStr.substring(2));
        String firstYearStr = Integer.toString(firstMonth.getYear());
        result = StringUtil.replace(result, "%YYYY%", firstYearStr);
        result = StringUtil.replace(result, "%FIRST_YYYY%", firstYearStr);
        result = StringUtil.replace(result, "%YY%", firstYearStr.substring(2));
        result = StringUtil.replace(result, "%FIRST_YY%", firstYearStr.substring(2));
        String lastYearStr = Integer.toString(lastMonth.getYear());
        result = StringUtil.replace(result, "%LAST_YYYY%", lastYearStr);
        result = StringUtil.replace(result, "%LAST_YY%", lastYearStr.substring(2));
        int quarter = getQuarterOfMonth(fiscalMonth);
        result = StringUtil.replace(result, "%Q%", "Q" + quarter);
        // %PP% and %P% carry the fiscal month, zero-padded to two digits for %PP%, while the %MM%
        // and %M% families use calendar months.
        result = StringUtil.replace(result, "%PP%", FormatUtil.fillLeadingZero(Integer.toString(fiscalMonth), 2));
        result = StringUtil.replace(result, "%P%", Integer.toString(fiscalMonth));
        result = StringUtil.replace(result, "%MM%", FormatUtil.fillLeadingZero(Integer.toString(normalFirstMonth), 2));
        result = StringUtil.replace(result, "%FIRST_MM%", FormatUtil.fillLeadingZero(Integer.toString(normalFirstMonth), 2));
        result = StringUtil.replace(result, "%M%", Integer.toString(normalFirstMonth));
        result = StringUtil.replace(result, "%FIRST_M%", Integer.toString(normalFirstMonth));
        result = StringUtil.replace(result, "%LAST_MM%", FormatUtil.fillLeadingZero(Integer.toString(normalLastMonth), 2));
        result = StringUtil.replace(result, "%LAST_M%", Integer.toString(normalLastMonth));
        // Replaced last so that no later replacement sees the '%' it inserts.
        result = StringUtil.replace(result, "%PERCENT%", "%");
        return result;
    }

    /**
     * Gives the month's position within a fiscal year starting at startOfFiscalYear, from 1 to 12
     * for inputs in that range. For example, month 2 with start 4 gives 2 - 4 + 1 = -1, which
     * wraps by 12 to 11.
     */
    static int getFiscalMonth(Month month, int startOfFiscalYear) {
        int fiscalMonth = month.getMonthOfYear() - startOfFiscalYear + 1;
        if (fiscalMonth < 1)
            fiscalMonth += 12;
        return fiscalMonth;
    }

    /**
     * Maps a 1-based month to its quarter: months 1 to 3 give 1, months 4 to 6 give 2, and month
     * 12 gives ceil(4.0) = 4.
     */
    static int getQuarterOfMonth(int month) {
        return (int)Math.ceil(month / 3.0D);
    }
}
