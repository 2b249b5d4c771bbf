package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingFormatter;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingPeriodFormatter;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

/**
 * Class representing a placeholder for a period.
 */
public class ExcelReportingPeriodPlaceholder extends ExcelReportingPlaceholder {
    /**
     * Regular expression for a literal "..", meant for String.split. "month..year+1" splits into
     * {"month", "year+1"}, and a value of only ".." splits into an empty array.
     */
    static final String RANGE_SEPARATOR = "[.][.]";

    /**
     * The period is put in the cell unchanged.
     */
    public static final byte RESULT_TYPE_UNCHANGED = -1;
    /**
     * The period shall represent its first month when it is put in the cell.
     */
    public static final byte RESULT_TYPE_MONTH = 0;
    /**
     * The period shall represent its first quarter when it is put in the cell.
     */
    public static final byte RESULT_TYPE_QUARTER = 1;
    /**
     * The period shall represent its first year when it is put in the cell.
     */
    public static final byte RESULT_TYPE_YEAR = 2;

    /**
     * The number of periods by which the value of this placeholder is shifted, or 0 if no offset was used.
     */
    private int offset;

    /**
     * The end period in a range-based placeholder, if applicable.
     */
    private ExcelReportingPeriodPlaceholder endPlaceholder;

    /**
     * The result type for this placeholder, one of
     * <ul>
     * <li>{@link #RESULT_TYPE_MONTH},</li>
     * <li>{@link #RESULT_TYPE_QUARTER},</li>
     * <li>{@link #RESULT_TYPE_YEAR} or</li>
     * <li>{@link #RESULT_TYPE_UNCHANGED}.</li>
     * </ul>
     */
    private byte resultType;

    /**
     * Tries to parse the given placeholder value as a period placeholder. If successful a {@link ExcelReportingPeriodPlaceholder}
     * is created and returned.
     *
     * @param cell the Excel cell content on which the placeholder resides
     * @param placeholderAndFormatter the placeholder expression of the form
     *        {@code period[.name][-offset/+offset][..period[.name][-offset/+offset]]} and its formatter (may be
     *        {@code null})
     * @return the created placeholder
     * @throws ExcelException if the given placeholder is invalid
     */
    public static ExcelReportingPlaceholder createPeriodPlaceholder(ExcelCell cell, String[] placeholderAndFormatter)
            throws ExcelException {
        // At most one separator is allowed, so a range has exactly one start and one end.
        String[] sa = placeholderAndFormatter[0].split(RANGE_SEPARATOR);
        if (sa.length > 2) {
            throw ExcelUtil.buildException(cell, (Data) UIText.DE("Die Trennung zwischen von und bis, bei der Angabe des Zeitraums, ist mehrfach vorhanden"));
        }

        ExcelReportingPeriodPlaceholder endPlaceholder = null;
        if (sa.length == 2) {
            // Only the start placeholder receives the formatter; the end placeholder falls back to
            // the default format key.
            endPlaceholder = createSinglePeriodPlaceholder(cell, sa[1], null);
        }
        ExcelReportingPeriodPlaceholder p = createSinglePeriodPlaceholder(cell, sa[0], placeholderAndFormatter[1]);
        // Throws if start and end have different result types, for example in "month..year".
        p.setEndPlaceholder(endPlaceholder);

        return p;
    }

    private static ExcelReportingPeriodPlaceholder createSinglePeriodPlaceholder(ExcelCell cell, String placeholder, String formatter) throws ExcelException {
        ExcelReportingPeriodPlaceholder p;

        // A '+' takes precedence over '-' when locating the offset. Everything from the sign on is
        // the offset, and the part before it holds the placeholder and qualifier. Example:
        // "quarter.plan+2" gives placeholder "quarter", qualifier "plan" and offset 2.
        int index = placeholder.indexOf('+');
        if (index < 0) {
            index = placeholder.indexOf('-');
        }
        String format = (formatter == null) ? "KEY_DEFAULT_PERIOD_FORMAT" : formatter;

        if (index >= 0) {
            String offset = placeholder.substring(index);
            String placeholderWithoutOffset = placeholder.substring(0, index);

            // Spaces are removed, so "- 3" becomes -3. A non-numeric offset fails with
            // NumberFormatException rather than ExcelException.
            int ioffset = parseOffset(StringUtil.remove(offset, " "));
            String[] placeholderAndName = ExcelReportingPlaceholder.getPlaceholderAndName(placeholderWithoutOffset);
            p = new ExcelReportingPeriodPlaceholder(cell, placeholderAndName[0], placeholderAndName[1], format, ioffset);
        }
        else {
            String[] placeholderAndName = ExcelReportingPlaceholder.getPlaceholderAndName(placeholder);
            p = new ExcelReportingPeriodPlaceholder(cell, placeholderAndName[0], placeholderAndName[1], format, 0);
        }
        return p;
    }

    /**
     * Checks whether the given String value represents a valid period placeholder.
     *
     * @param value a String value
     * @return {@code true} if the String represents a valid period placeholder
     */
    public static boolean isPeriodPlaceholder(String value) {
        String[] s = value.split(RANGE_SEPARATOR);
        if (s.length > 2) {
            return false;
        }
        else if (s.length == 2) {
            // Both sides of a range must be valid period expressions on their own.
            return isValidPeriod(s[0]) && isValidPeriod(s[1]);
        }
        else if (s.length == 1) {
            return isValidPeriod(s[0]);
        }
        else {
            return false;
        }
    }

    /**
     * Determines the result type of a period placeholder with the given name.
     *
     * @param name the name of the period placeholder
     * @return the result type, one of the {@code RESULT_TYPE_} constants
     * @throws ExcelException if the given name does not name a placeholder for a period
     */
    public static byte getResultType(String name) throws ExcelException {
        // The first matching token set decides, so the order of these checks matters for a name
        // that appears in more than one set. Period range names map to the month result type.
        if (SummaTokens.Time.MONTH.contains(name)) {
            return RESULT_TYPE_MONTH;
        }

        if (SummaTokens.Time.QUARTER.contains(name)) {
            return RESULT_TYPE_QUARTER;
        }

        if (SummaTokens.Time.YEAR.contains(name)) {
            return RESULT_TYPE_YEAR;
        }

        if (SummaTokens.Time.PERIOD_RANGE.contains(name)) {
            return RESULT_TYPE_MONTH;
        }

        if (SummaTokens.FunctionParameters.PERIOD.contains(name)) {
            return RESULT_TYPE_UNCHANGED;
        }

        // Names outside all of these sets are rejected, which also makes both constructors that
        // call this method throw.
        throw new ExcelException(UIText.textDE("Ungültiges Schlüsselwort: '%1' ist kein gültiger Parameter")
                .param("%1", (Data) Text.safeValueOf(name))
                .build());
    }

    /**
     * Checks whether the given String value, possibly followed by an offset, starts with a period keyword (period
     * range, month, quarter or year).
     *
     * @param value a String value
     * @return {@code true} if the String represents a valid period placeholder
     */
    private static boolean isValidPeriod(String value) {
        // Splits off any offset, so "year-1" gives {"year", "1"}. A leading sign leaves an empty
        // keyword, and keywords of one character or fewer are rejected.
        String[] p = value.split("[+]|[-]");
        if (p.length == 0 || p[0].length() <= 1) {
            return false;
        }

        String[] placeholderAndName = ExcelReportingPlaceholder.getPlaceholderAndName(p[0]);
        return SummaTokens.Time.PERIOD_RANGE.contains(placeholderAndName[0])
                || SummaTokens.Time.MONTH.contains(placeholderAndName[0])
                || SummaTokens.Time.QUARTER.contains(placeholderAndName[0])
                || SummaTokens.Time.YEAR.contains(placeholderAndName[0]);
    }

    /**
     * Parses the offset from a String expression representing a period offset.
     *
     * @param newOffset the offset expression, with an optional leading sign
     * @return the offset as a number of periods
     */
    private static int parseOffset(String newOffset) {
        // Example: "+2" gives 2 and "-2" gives -2.
        if (newOffset.startsWith("+")) {
            return Integer.parseInt(newOffset.substring(1));
        }
        else {
            return Integer.parseInt(newOffset);
        }
    }

    /**
     * Creates a new {@code ExcelReportingPeriodPlaceholder}.
     *
     * @param cell the Excel cell this cell reference originates from
     * @param placeholder the placeholder name
     * @param qualifier the optional qualifier of the placeholder, or {@code null} if no qualifier is used
     * @param formatter the name of the formatter
     * @param offset an integer specifying by how many periods the result should be offset
     * @throws ExcelException if the {@code placeholder} is invalid
     */
    public ExcelReportingPeriodPlaceholder(ExcelCell cell, String placeholder, String qualifier, String formatter,
            int offset) throws ExcelException {
        super(cell, placeholder, qualifier, formatter);
        this.offset = offset;
        // Derived from the placeholder name, so an unknown name makes construction fail.
        this.resultType = getResultType(placeholder);
    }

    @Override
    protected Object doGetValue(ExcelReportingValueContext exportContext) throws ExcelException {
        ExcelReportingPlaceholderKey key = createKey();
        Period period = (Period) exportContext.getValue(key);

        if (getParameterType() == ExcelReportingPlaceholderKey.TYPE_PERIOD_RANGE) {
            //Values of parameter type 5 are used without conversion
        }
        else {
            // Conversion to the result type happens before the offset is applied, so the offset
            // shifts the already converted period.
            switch (this.resultType) {
            case ExcelReportingPeriodPlaceholder.RESULT_TYPE_MONTH:
                period = period.getFirstMonth();
                break;
            case ExcelReportingPeriodPlaceholder.RESULT_TYPE_QUARTER:
                period = period.getFirstQuarter(period.getPeriodicity().getDeviantYear());
                break;
            case ExcelReportingPeriodPlaceholder.RESULT_TYPE_YEAR:
                period = period.getFirstYear(period.getPeriodicity().getDeviantYear());
                break;
            default:
                // no conversion
            }
        }

        //If an offset is used get an offset period
        if (this.offset != 0) {
            period = period.createPeriod(this.offset);
        }

        if (this.endPlaceholder != null) {
            //Adjust start period as needed with end period
            Period endPeriod = (Period) this.endPlaceholder.doGetValue(exportContext);

            try {
                // Only last months are compared: an end whose last month equals the start's last
                // month is accepted.
                if (endPeriod.getLastMonth().before(period.getLastMonth())) {
                    throw ExcelUtil.buildException(getCell(), UITextBlock
                            .textDE("Der Beginn des Zeitraumes liegt hinter dem Ende des Zeitraumes! (%1..%2)")
                            .param("%1", period.getFirstMonth().toData())
                            .param("%2", endPeriod.getLastMonth().toData())
                            .build());
                }
            }
            catch (ExcelException e) {
                throw passException(e);
            }

            Periodicity periodicity = period.getPeriodicity();
            // The range spans from the start's first month to the end's last month and is
            // converted back to the start's periodicity.
            Period monthRange = PeriodFactory.createMonthRange(period.getFirstMonth(), endPeriod.getLastMonth());
            period = periodicity.convertPeriodRange(monthRange.getFirstPeriod(), monthRange.getLastPeriod());
        }

        return period;
    }

    @Override
    public void doFillPlaceholderMap(ExcelReportingValueContext exportContext, ExcelReportingPlaceholderMap map) {
        super.doFillPlaceholderMap(exportContext, map);
        if (this.endPlaceholder != null) {
            // The end placeholder's key is registered as well, so its value can be found when
            // doGetValue resolves the end period.
            this.endPlaceholder.doFillPlaceholderMap(exportContext, map);
        }
    }

    @Override
    protected ExcelReportingFormatter getFormatter(String formatter) throws ExcelException {
        return new ExcelReportingPeriodFormatter(formatter);
    }

    /**
     * The match with the end placeholder's result type is checked only in setEndPlaceholder; a
     * later change here is not rechecked.
     */
    void setResultType(byte resultType) {
        this.resultType = resultType;
    }

    /**
     * Sets the given placeholder as the end placeholder that limits the range of this placeholder.
     *
     * @param endPlaceholder the end period to set, or {@code null} to reset the end period
     * @throws ExcelException if the end placeholder has a different result type
     */
    private void setEndPlaceholder(ExcelReportingPeriodPlaceholder endPlaceholder) throws ExcelException {
        try {
            // A null end placeholder is always accepted and removes the range.
            if (endPlaceholder != null && this.resultType != endPlaceholder.resultType) {
                throw ExcelUtil.buildException(getCell(), (Data) UIText.DE("Die ausgewählten Perioden haben unterschiedliche Periodizitäten"));
            }
        }
        catch (ExcelException e) {
            throw passException(e);
        }
        this.endPlaceholder = endPlaceholder;
    }

    private static ExcelException passException(ExcelException e) {
        return e;
    }
}
