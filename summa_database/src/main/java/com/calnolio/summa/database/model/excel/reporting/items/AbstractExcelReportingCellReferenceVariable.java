package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.summa.database.model.excel.reporting.ExcelReportingUtil;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;

import java.util.Objects;
import java.util.Optional;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelCellReference;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelVersion;

/**
 * A variable whose value is taken from another cell of the workbook: the value of the reporting
 * content of the target cell, or the text of the target cell if it has no reporting content.
 * Subclasses decide how the target cell is found (cell reference, named reference, ...).
 */
public abstract class AbstractExcelReportingCellReferenceVariable extends ExcelReportingVariable {

    /** Parameter type of period variables, which may reference a range of two cells. */
    private static final byte PERIOD_PARAMETER_TYPE = 8;

    /**
     * @param cell the cell containing the variable
     * @param name the variable name, which gives the parameter type
     */
    protected AbstractExcelReportingCellReferenceVariable(ExcelCell cell, String name) throws ExcelException {
        super(cell, name);
    }

    /**
     * Creates the variable referencing the cell(s) given by the value: untyped references (used by
     * functions that read a name from a cell), period references (possibly a range "A1..B1"),
     * named references or plain cell references.
     */
    public static AbstractExcelReportingCellReferenceVariable create(ExcelCell sourceCell, String variableName,
            String variableValue) throws ExcelException {
        String value = variableValue.trim();
        if (ExcelReportingUntypedReferenceVariable.UNTYPED_PLACEHOLDER.equals(variableName)) {
            return new ExcelReportingUntypedReferenceVariable(sourceCell, value);
        }
        if (ExcelReportingUtil.equalsType(ExcelReportingUtil.getParameterType(variableName), PERIOD_PARAMETER_TYPE)) {
            return ExcelReportingPeriodCellReference.create(sourceCell, variableName, value);
        }
        ExcelVersion version = sourceCell.getSheet().getWorkbook().getWorkbookExcelVersion();
        if (ExcelReportingUtil.isNamedCellReference(value, version)) {
            return new ExcelReportingNamedCellReferenceVariable(sourceCell, variableName, value);
        }
        return new ExcelReportingCellReferenceVariable(sourceCell, variableName, value);
    }

    /** The cell the variable points to. */
    protected abstract ExcelCell getTargetCell(ExcelReportingValueContext context) throws ExcelException;

    /** The cell containing the variable. */
    protected final ExcelCell getSourceCell() {
        return getCell();
    }

    /** The cell the reference points to, relative to the cell containing the variable. */
    protected final ExcelCell resolveTargetCell(ExcelCellReference reference) throws ExcelException {
        return reference.getTargetCell(getSourceCell());
    }

    protected final ExcelCell resolveCellReference(ExcelCellReference reference) throws ExcelException {
        return resolveTargetCell(reference);
    }

    /**
     * Whether both variables point to cells with the same text. A target that cannot be resolved
     * without a context equals nothing.
     */
    protected final boolean sameTarget(AbstractExcelReportingCellReferenceVariable other) {
        try {
            return Objects.equals(textOf(getTargetCell(null)), textOf(other.getTargetCell(null)));
        } catch (ExcelException | RuntimeException e) {
            return false;
        }
    }

    private static String textOf(ExcelCell cell) {
        String text = cell == null ? null : cell.getStringValue();
        return text == null ? "" : text;
    }

    /** The mnemonic of the workspace given by the variable, if it is a workspace variable. */
    public Optional<String> getWorkspaceMnemomic(ExcelReportingValueContext context) throws ExcelException {
        return Optional.empty();
    }

    /** Validates the reporting content of the target cell, if there is one. */
    @Override
    public void validate(ExcelReportingValueContext context, ExcelReportingValidationContext validationContext)
            throws ExcelException {
        ExcelCell target = getTargetCell(context);
        ExcelReportingCellContent content = context.getCellContent(target);
        if (content != null) {
            content.validate(context, validationContext);
        }
    }

    /**
     * The value of the reporting content of the target cell, or the text of the target cell if it
     * holds no reporting content.
     */
    @Override
    public Object getValue(ExcelReportingValueContext context) throws ExcelException {
        ExcelCell target = getTargetCell(context);
        ExcelReportingCellContent content = context.getCellContent(target);
        if (content != null) {
            return content.getValue(context);
        }
        return target.getStringValue();
    }
}
