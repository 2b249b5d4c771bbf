/*
 * Turns a reference text of the form "from" or "from..to" into one or two nested cell-reference
 * variables and reads a period from them when a value is requested. Each part becomes a named or
 * plain cell reference, judged against the workbook's Excel version. In a range, the periods of
 * both parts are merged into one period in the periodicity of the "from" period. The merged period
 * is then narrowed to its first month, quarter or year according to the placeholder's result type.
 * Validation and value lookup both go through the nested variables rather than a target cell of
 * this object.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingUtil;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

/**
 * Represents a cell reference that resolves to a period, optionally over a range from one referenced cell to another.
 */
public class ExcelReportingPeriodCellReference extends AbstractExcelReportingCellReferenceVariable
{
    /**
     * Always set by the factory; it supplies the period, and its periodicity, that the result is
     * built from.
     */
    private AbstractExcelReportingCellReferenceVariable fromVariable;
    /**
     * Null when the text holds no ".." separator; getValue and validate then use the "from"
     * variable alone.
     */
    private AbstractExcelReportingCellReferenceVariable toVariable;

    /**
     * One of the RESULT_TYPE_ constants, taken from the placeholder name; the constructor throws
     * if the name is not a period keyword.
     */
    private byte resultType;

    /**
     * Tries to parse an Excel reporting period cell reference and creates a new cell reference for an Excel reporting
     * element if applicable.
     *
     * @param cell the Excel cell where the reference occurs
     * @param placeholder the placeholder in which the reference shall be interpreted
     * @param v the original value of the cell reference to be parsed
     * @return an Excel reporting period cell reference, possibly over a range
     * @throws ExcelException if the cell reference cannot be created
     */
    public static AbstractExcelReportingCellReferenceVariable create(ExcelCell cell, String placeholder, String v) throws ExcelException {
        // RANGE_SEPARATOR is a regular expression matching a literal "..". For example "A1..B3"
        // splits into "A1" and "B3". Because split drops trailing empty strings, "A1.." yields one
        // part and is treated as no range.
        String[] sa = v.split(ExcelReportingPeriodPlaceholder.RANGE_SEPARATOR);
        // For example "A1..B1..C1" splits into three parts and is rejected.
        if (sa.length > 2) {
            throw ExcelUtil.buildException(cell, (Data) UIText.DE("Die Trennung zwischen von und bis, bei der Angabe des Zeitraums, ist mehrfach vorhanden"));
        }
        AbstractExcelReportingCellReferenceVariable toVariable;
        if (sa.length == 2) {
            // Named versus plain syntax is decided separately for each part, so a range may mix
            // the two kinds.
            if (ExcelReportingUtil.isNamedCellReference(sa[1], cell.getSheet().getWorkbook().getWorkbookExcelVersion())) {
                toVariable = new ExcelReportingNamedCellReferenceVariable(cell, placeholder, sa[1]);
            }
            else {
                toVariable = new ExcelReportingCellReferenceVariable(cell, placeholder, sa[1]);
            }
        }
        else {
            // Null marks a single reference without a range end.
            toVariable = null;
        }
        AbstractExcelReportingCellReferenceVariable fromVariable;
        if (ExcelReportingUtil.isNamedCellReference(sa[0], cell.getSheet().getWorkbook().getWorkbookExcelVersion())) {
            fromVariable = new ExcelReportingNamedCellReferenceVariable(cell, placeholder, sa[0]);
        }
        else {
            fromVariable = new ExcelReportingCellReferenceVariable(cell, placeholder, sa[0]);
        }

        return new ExcelReportingPeriodCellReference(cell, placeholder, fromVariable, toVariable);
    }

    private ExcelReportingPeriodCellReference(ExcelCell cell, String placeholder, AbstractExcelReportingCellReferenceVariable fromVariable,
            AbstractExcelReportingCellReferenceVariable toVariable) throws ExcelException {
        super(cell, placeholder);
        this.fromVariable = fromVariable;
        this.toVariable = toVariable;
        // Determined once at construction, so an unknown placeholder fails when the reference is
        // created rather than when a value is requested.
        this.resultType = ExcelReportingPeriodPlaceholder.getResultType(placeholder);
    }

    @Override
    public Object getValue(ExcelReportingValueContext context) throws ExcelException {
        // The referenced value must be a Period; any other type makes the cast throw a
        // ClassCastException.
        Period period = (Period) this.fromVariable.getValue(context);
        if (this.toVariable != null) {
            Period toPeriod = (Period) this.toVariable.getValue(context);
            Periodicity periodicity = period.getPeriodicity();
            // The range runs from the first month of the start period to the last month of the end
            // period. For example, a start quarter and a later end quarter give all months from
            // the first month of the start quarter to the last month of the end quarter, which are
            // then expressed again as a range in the start period's periodicity.
            Period range = PeriodFactory.createMonthRange(period.getFirstMonth(), toPeriod.getLastMonth());
            period = periodicity.convertPeriodRange(range.getFirstPeriod(), range.getLastPeriod());
        }

        // For a range, each narrowing case keeps only its first month, quarter or year.
        // RESULT_TYPE_UNCHANGED (-1) reaches the default branch and returns the period as is.
        switch (this.resultType) {
        case ExcelReportingPeriodPlaceholder.RESULT_TYPE_MONTH:
            return period.getFirstMonth();
        case ExcelReportingPeriodPlaceholder.RESULT_TYPE_QUARTER:
            return period.getFirstQuarter(period.getPeriodicity().getDeviantYear());
        case ExcelReportingPeriodPlaceholder.RESULT_TYPE_YEAR:
            return period.getFirstYear(period.getPeriodicity().getDeviantYear());
        default:
            return period;
        }
    }

    @Override
    public void validate(ExcelReportingValueContext exportContext, ExcelReportingValidationContext validationContext)
            throws ExcelException {
        // The start reference is validated before the end reference, so if both are invalid the
        // start's error is the one reported.
        try {
            this.fromVariable.validate(exportContext, validationContext);
            if (this.toVariable != null) {
                this.toVariable.validate(exportContext, validationContext);
            }
        }
        catch (ExcelException e) {
            throw passException(e);
        }
    }

    @Override
    protected ExcelCell getTargetCell(ExcelReportingValueContext exportContext) {
        // There is no cell of its own to resolve, because getValue reads the periods through the
        // nested variables.
        return null;
    }

    private static ExcelException passException(ExcelException e) {
        return e;
    }
}
