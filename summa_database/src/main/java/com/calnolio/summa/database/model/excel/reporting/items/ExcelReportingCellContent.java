/*
 * Base class for the content of a report cell. Cell text is split into a function part and an
 * optional formatter part, and the formatter is resolved once, at construction, through
 * getFormatter. validate skips contents already handled in the validation context and runs the
 * formatter's validation after the content's own. replace takes the cached value from getValue,
 * formats it when a formatter exists and stores it in the cell. Subclasses supply value,
 * validation and placeholder logic through the abstract methods.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingFormatException;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingFormatter;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

public abstract class ExcelReportingCellContent
{
    public static final String FORMATTER_STRING = "->";
    public static final int FUNCTION_STRING_INDEX = 0;
    public static final int FORMATTER_STRING_INDEX = 1;

    /**
     * Splits at each "->" outside parentheses. For ~sum(a->b)->fmt the inner arrow sits at depth 1
     * and is kept, and the outer one closes the first part, giving ["~sum(a->b)", "fmt"]. Text
     * without an arrow gives [text, null] and empty text gives [null, null]. A trailing "->"
     * leaves the formatter null, because an empty last part is dropped.
     */
    static String[] splitFunctionAndFormatter(ExcelCell cell, String cellValue) throws ExcelException
    {
        List<String> parts = new ArrayList<>();
        StringBuilder buffer = new StringBuilder();
        int parenthesisDepth = 0;
        char last = 0;
        for (int i = 0; i < cellValue.length(); i++)
        {
            char c = cellValue.charAt(i);
            if (c == '(')
            {
                parenthesisDepth++;
            }
            else if (c == ')' && parenthesisDepth > 0)
            {
                // A stray ')' at depth zero is ignored, so the depth never goes negative.
                parenthesisDepth--;
            }
            if (parenthesisDepth == 0 && c == '>' && last == '-')
            {
                // The '-' was already appended in the previous step, so it is removed before the
                // part is closed.
                buffer.deleteCharAt(buffer.length() - 1);
                parts.add(buffer.toString());
                buffer.delete(0, buffer.length());
            }
            else
            {
                buffer.append(c);
            }
            last = c;
        }

        if (buffer.length() > 0)
        {
            parts.add(buffer.toString());
        }

        String[] result = new String[2];

        // More than two parts means more than one formatter arrow.
        if (parts.size() > 2)
        {
            throw ExcelUtil.buildException(cell, (Data) UIText.DE("Es ist maximal einen Formatierungsangabe pro Funktion möglich!"));
        }
        for (int i = 0 ; i < parts.size() ; ++i)
        {
            result[i] = parts.get(i);
        }

        return result;
    }

    private final ExcelCell cell;
    private Object value;
    private ExcelReportingFormatter formatter;

    protected ExcelReportingCellContent(ExcelCell cell)
    {
        this.cell = cell;
    }

    /**
     * getFormatter runs inside this constructor, before any subclass field initializers, and its
     * ExcelException is rebuilt for this cell; a null formatterString leaves formatter null.
     */
    protected ExcelReportingCellContent(ExcelCell cell, String formatterString)
            throws ExcelException
    {
        this.cell = cell;

        if (formatterString != null)
        {
            try
            {
                formatter = getFormatter(formatterString);
            }
            catch (ExcelException e)
            {
                throw ExcelUtil.buildException(cell, e);
            }
        }
    }

    public final ExcelCell getCell()
    {
        return cell;
    }

    /**
     * Errors from getValue pass through unchanged; only format failures are rebuilt for this cell.
     */
    public final void replace(ExcelReportingValueContext valueContext) throws ExcelException
    {
        Object value = getValue(valueContext);
        try
        {
            Object newValue = (formatter == null) ? value: formatter.format(value, valueContext);
            cell.setValue(newValue, false);
        }
        catch (ExcelReportingFormatException e)
        {
            throw ExcelUtil.buildException(cell, e);
        }
    }

    public final void validate(ExcelReportingValueContext valueContext, ExcelReportingValidationContext validateContext)
            throws ExcelException
    {
        // A content already validated in this context is skipped. Otherwise validateDone runs in
        // finally, so the context is updated even when doValidate or the formatter's validation
        // throws.
        if (validateContext.isValidated(this))
        {
            return;
        }

        validateContext.validateCalled(this);
        try
        {
            doValidate(valueContext, validateContext);

            if (formatter != null)
            {
                formatter.validate(valueContext, validateContext);
            }
        }
        finally
        {
            validateContext.validateDone(this);
        }
    }

    public final Object getValue(ExcelReportingValueContext valueContext) throws ExcelException
    {
        // Only a non-null result is cached. A null from doGetValue is computed again on the next
        // call, and once cached, the value is returned for every later context.
        if (value == null)
        {
            this.value = doGetValue(valueContext);
        }
        return value;
    }

    public final void fillPlaceholderMap(
            ExcelReportingValueContext valueContext,
            ExcelReportingPlaceholderMap placeholderMap) throws ExcelException
    {
        // The content's own placeholders are added before the formatter's.
        doFillPlaceholderMap(valueContext, placeholderMap);

        if (formatter != null)
        {
            formatter.fillPlaceholderMap(valueContext, placeholderMap);
        }
    }

    protected abstract void doFillPlaceholderMap(
            ExcelReportingValueContext valueContext,
            ExcelReportingPlaceholderMap placeholderMap) throws ExcelException;

    protected abstract Object doGetValue(ExcelReportingValueContext valueContext) throws ExcelException;

    protected abstract void doValidate(ExcelReportingValueContext valueContext, ExcelReportingValidationContext validationContext)
            throws ExcelException;

    /**
     * Called from the base constructor, so implementations must not depend on subclass fields
     * being set.
     */
    protected abstract ExcelReportingFormatter getFormatter(String formatterString) throws ExcelException;
}
