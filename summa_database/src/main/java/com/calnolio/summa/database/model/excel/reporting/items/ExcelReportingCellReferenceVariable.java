package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.summa.database.model.excel.reporting.ExcelReportingUtil;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;

import java.util.Optional;

import ln.base_util.Util;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelCellReference;
import calnolio.service.excel.ExcelException;

/**
 * A cell reference variable.
 */
class ExcelReportingCellReferenceVariable extends AbstractExcelReportingCellReferenceVariable
{
    private ExcelCellReference cellReference;

    /**
     * Creates a new instance.
     *
     * @param originCell the cell containing the expression with this variable
     * @param name the name (not mnemonic) of the variable
     * @param expression the expression (!) (not the mnemonic name) denoting the variable in the expression
     * @throws ExcelException if an error occurs while parsing the expression
     */
    ExcelReportingCellReferenceVariable(ExcelCell originCell, String name, String expression) throws ExcelException
    {
        // The expression is parsed here, so a malformed reference fails at construction rather
        // than on first resolution.
        super(originCell, name);

        cellReference = ExcelReportingUtil.parseCellReference(originCell, expression);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ExcelCell getTargetCell(ExcelReportingValueContext context) throws ExcelException
    {
        // The context is not used; the reference resolves the same way for every context.
        return resolveCellReference(cellReference);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "ExcelReportingCellReferenceVariable: " + cellReference;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    // CHECKSTYLE IGNORE NEXT 24 LINES
    public boolean equals(Object other)
    {
        // Equality and hash code follow the current text of the referenced cells, not the
        // reference itself. Two variables pointing at different cells that both hold "X" are
        // equal, and the result can change when cell content changes. A reference that cannot be
        // resolved equals only the same instance.
        if (this == other)
        {
            return true;
        }

        if (!(other instanceof ExcelReportingCellReferenceVariable))
        {
            return false;
        }

        if (!sameTarget((ExcelReportingCellReferenceVariable)other))
        {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // An unresolvable reference or an empty cell hashes like "".
        return targetStringValue().hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String> getWorkspaceMnemomic(ExcelReportingValueContext context) throws ExcelException
    {
        // parameter type 21 denotes a workspace parameter
        if (getParameterType() == 21)
        {
            return Optional.ofNullable(getTargetCell(context).getStringValue());
        }
        return Optional.empty();
    }

    /**
     * Returns the string value of the referenced cell.
     *
     * @return the content of the referenced cell, or the empty string if an exception occurred while resolving the
     *  reference, or the referenced cell is empty
     */
    private String targetStringValue()
    {
        ExcelCell cell;
        String value = "";
        try
        {
            cell = resolveCellReference(cellReference);
            String temp = cell.getStringValue();
            if (temp != null)
            {
                value = temp;
            }
        }
        catch (ExcelException exception)
        {
            // Intentionally ignore. If the expression reference does not resolve, it has the same effect as
            // if this variable had the null expression: An empty value
        }
        return value;
    }

    /**
     * Returns whether the cell referenced by this variable has the same string value as the cell referenced
     * by the given variable.
     *
     * @param other the other cell reference variable
     * @return <code>true</code> if the referenced cells of this cell reference variable and the given cell reference
     *  variable have equal string values, <code>false</code> otherwise or if a reference cannot be resolved
     */
    private boolean sameTarget(ExcelReportingCellReferenceVariable other)
    {
        ExcelCell targetCell;
        ExcelCell otherTargetCell;
        boolean result;
        try
        {
            targetCell = resolveCellReference(cellReference);
            otherTargetCell = other.resolveCellReference(other.cellReference);
            result = Util.equals(targetCell.getStringValue(), otherTargetCell.getStringValue());
        }
        catch (ExcelException ignore)
        {
            // Intentionally ignore. If the expression reference does not resolve, it has the same effect as
            // if this variable had the null expression
            result = false;
        }
        return result;
    }
}
