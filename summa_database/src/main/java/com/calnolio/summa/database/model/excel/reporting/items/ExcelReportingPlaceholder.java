package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingUtil;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingFormatter;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingTextFormatter;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

/**
 * Class representing a placeholder in an Excel cell for the Excel reporting.
 */
public class ExcelReportingPlaceholder extends ExcelReportingCellContent implements ExcelReportingParameter {
    private static final char DOT = '.';

    private byte parameterType;
    private String qualifier;

    /**
     * Tries to parse the given Excel cell content value and creates the matching expression for an Excel reporting
     * element if applicable.
     *
     * @param cell the Excel cell this cell reference originates from
     * @param value the original value of the Excel cell content value to be parsed
     * @param withFormatter {@code true} if the provided {@code value} is parsed as a parameter, which must not have a
     *        formatter
     * @return an Excel reporting expression, or {@code null} if the provided value was no Excel reporting content
     * @throws ExcelException if the parsed values are invalid
     */
    public static ExcelReportingPlaceholder create(ExcelCell cell, String value, boolean withFormatter) throws ExcelException {
        // A value that is not a placeholder yields null rather than an exception.
        if (!isPlaceholder(value, withFormatter)) {
            return null;
        }

        // s[0] holds the placeholder expression and s[1] the formatter name, or null.
        String[] s = splitFunctionAndFormatter(cell, value);

        try {
            // When withFormatter is true, the value is a parameter, and parameters must not carry
            // a formatter.
            if (withFormatter && s[1] != null) {
                throw ExcelUtil.buildException(cell, UIText.textDE("Die Formatierung von Parametern ist nicht möglich! (%1)")
                        .param("%1", (Data) Text.safeValueOf(value))
                        .build());
            }
        }
        catch (ExcelException e) {
            throw passException(e);
        }

        try {
            // Order matters: period expressions are tried first, then time levels, and anything
            // else becomes a plain placeholder.
            if (ExcelReportingPeriodPlaceholder.isPeriodPlaceholder(value)) {
                return ExcelReportingPeriodPlaceholder.createPeriodPlaceholder(cell, s);
            }
        }
        catch (ExcelException e) {
            throw passException(e);
        }

        if (ExcelReportingTimeLevelPlaceholder.isTimeLevel(value)) {
            String[] placeholderAndName = getPlaceholderAndName(s[0]);
            return new ExcelReportingTimeLevelPlaceholder(cell, placeholderAndName[0], placeholderAndName[1], s[1]);
        }
        String[] placeholderAndName = getPlaceholderAndName(s[0]);
        return new ExcelReportingPlaceholder(cell, placeholderAndName[0], placeholderAndName[1], s[1]);
    }

    /**
     * Checks whether a String expression is valid regarding the pattern for reporting placeholders.
     *
     * @param v the String expression to check
     * @param isParam {@code true} if the provided expression is checked for a parameter and not a placeholder
     * @return {@code true} if the expression is valid, or {@code false} if it is invalid
     */
    public static boolean isPlaceholder(String v, boolean isParam) {
        // A parameter must be longer than 3 characters, while a placeholder only needs to be
        // non-empty.
        int n = isParam ? 3 : 0;
        String[] s = getPlaceholderAndName(v);
        return (v.length() > n && (SummaTokens.ExcelReporting.PLACEHOLDERS.contains(s[0]) || ExcelReportingPeriodPlaceholder
                .isPeriodPlaceholder(v)));
    }

    /**
     * Splits the cell content expression (without any part after {@code ->}) into the actual placeholder and a
     * qualifier.
     *
     * @param cellContentExpression the whole cell content expression
     * @return a String array with the placeholder and its qualifier (may be {@code null})
     */
    protected static String[] getPlaceholderAndName(String cellContentExpression) {
        String[] result = new String[2];

        int arrowIndex = cellContentExpression.indexOf("->");
        String placeholder = (arrowIndex == -1) ? cellContentExpression : cellContentExpression.substring(0, arrowIndex);

        // Only the first dot separates the placeholder from the qualifier, and anything from "->"
        // on is ignored. Example: "year.plan.a->x" gives {"year", "plan.a"}, and "year" gives
        // {"year", null}.
        int indexOfDot = placeholder.indexOf(DOT);
        result[0] = (indexOfDot == -1) ? placeholder : placeholder.substring(0, indexOfDot);
        result[1] = (indexOfDot == -1 || placeholder.length() <= indexOfDot + 1) ? null : placeholder.substring(indexOfDot + 1);

        return result;
    }

    /**
     * Creates a new {@link ExcelReportingPlaceholder}.
     *
     * @param cell the Excel cell this placeholder originates from
     * @param placeholder the placeholder name
     * @param qualifier the optional qualifier of this placeholder, or {@code null} if no qualifier is used
     * @param formatterName an optional formatter name, or {@code null} if a standard format shall be used as formatting
     * @throws ExcelException if the {@code placeholder} is invalid
     */
    public ExcelReportingPlaceholder(ExcelCell cell, String placeholder, String qualifier, String formatterName) throws ExcelException {
        super(cell, formatterName);
        try {
            // Errors for an unknown name are rebuilt with this cell attached.
            this.parameterType = ExcelReportingUtil.getParameterType(placeholder);
        }
        catch (ExcelException e) {
            throw ExcelUtil.buildException(cell, e);
        }
        this.qualifier = qualifier;
    }

    /**
     * Creates a new {@code ExcelReportingPlaceholder} with a fixed parameter type and no qualifier.
     *
     * @param cell the Excel cell this reference originates from
     * @param parameterType the type of this parameter
     */
    ExcelReportingPlaceholder(ExcelCell cell, byte parameterType) {
        // No formatter name is passed to the superclass here.
        super(cell);
        this.parameterType = parameterType;
        this.qualifier = null;
    }

    @Override
    public void doFillPlaceholderMap(ExcelReportingValueContext exportContext, ExcelReportingPlaceholderMap map) {
        // doGetValue looks up a key built the same way, so a value must be registered under this
        // parameter type and qualifier.
        map.add(createKey());
    }

    @Override
    protected void doValidate(ExcelReportingValueContext exportContext, ExcelReportingValidationContext validationContext) throws ExcelException {
        //No validation needed at this time
    }

    @Override
    protected Object doGetValue(ExcelReportingValueContext exportContext) throws ExcelException {
        Object value = exportContext.getValue(createKey());
        // Identifiable values must pass checkPermission before they are returned; all other values
        // are returned without a check.
        if (value instanceof Identifiable) {
            //Object values are checked for the current user's permission before they are returned
            Identifiable empl = (Identifiable) value;
            exportContext.checkPermission(empl, this.getCell());
            return empl;
        }
        else {
            return value;
        }
    }

    @Override
    public byte getParameterType() {
        return this.parameterType;
    }

    /**
     * Creates a new key for this placeholder.
     *
     * @return a new placeholder key
     */
    protected ExcelReportingPlaceholderKey createKey() {
        return new ExcelReportingPlaceholderKey(this.parameterType, qualifier);
    }

    @Override
    protected ExcelReportingFormatter getFormatter(String formatterName) throws ExcelException {
        return new ExcelReportingTextFormatter(formatterName);
    }

    private static ExcelException passException(ExcelException e) {
        return e;
    }
}
