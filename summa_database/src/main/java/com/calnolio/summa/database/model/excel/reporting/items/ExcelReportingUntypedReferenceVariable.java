/*
 * Resolves a reference text that carries no explicit type to a target cell. If the text is a named
 * cell reference, one or two names are looked up in the export context. With two names, both must
 * exist and point to the same sheet, and they are combined into a single cell reference. Any other
 * text is parsed as a plain cell reference relative to the source cell. Validation and value
 * lookup are not supported here and throw, so getTargetCell is the only working path.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.summa.database.model.excel.reporting.ExcelReportingUtil;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelCellReference;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;
import calnolio.service.excel.ExcelVersion;

/**
 * Class for parameters not having an explicitly assigned type. Its target is resolved at runtime either as a cell
 * reference or as a named cell reference.
 */
public class ExcelReportingUntypedReferenceVariable extends AbstractExcelReportingCellReferenceVariable {
    /**
     * Passed to the superclass as the placeholder for every instance, since an untyped reference
     * has no real placeholder name.
     */
    public static final String UNTYPED_PLACEHOLDER = "KEY_UNTYPED_PLACEHOLDER";

    private final String name;
    /**
     * Captured from the source cell's workbook at construction and used later to decide whether
     * the name uses named-reference syntax.
     */
    private final ExcelVersion excelVersion;

    public ExcelReportingUntypedReferenceVariable(ExcelCell cell, String name) throws ExcelException {
        super(cell, UNTYPED_PLACEHOLDER);
        this.name = name;
        this.excelVersion = cell.getSheet().getWorkbook().getWorkbookExcelVersion();
    }

    @Override
    public void validate(ExcelReportingValueContext exportContext, ExcelReportingValidationContext validationContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getValue(ExcelReportingValueContext exportContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected ExcelCell getTargetCell(ExcelReportingValueContext exportContext) throws ExcelException {
        if (ExcelReportingUtil.isNamedCellReference(this.name, this.excelVersion)) {
            String[] namedCellReference = ExcelReportingUtil.parseNamedCellReference(this.name);
            // A null second element means the text contains a single name, resolved on its own.
            if (namedCellReference[1] == null) {
                //Single name: fail if it cannot be found
                ExcelCellReference reference = exportContext.getNamedReference(namedCellReference[0]);
                try {
                    if (reference != null) {
                        return resolveTargetCell(reference);
                    }
                }
                catch (ExcelException e) {
                    // Errors from resolving the found reference are rethrown unchanged.
                    throw passException(e);
                }

                throw ExcelUtil.buildException(this.getSourceCell(), UIText
                        .textDE("Es wurde weder eine Zeile noch eine Spalte mit dem Namen '%1' gefunden!")
                        .param("%1", (Data) Text.safeValueOf(namedCellReference[0]))
                        .build());
            }

            //Two names, combined into one cell reference
            ExcelCellReference rowName = exportContext.getNamedReference(namedCellReference[0]);
            // Both names are looked up before either is checked, and the first name is checked
            // first, so if both are missing only the first is reported.
            ExcelCellReference colName = exportContext.getNamedReference(namedCellReference[1]);

            try {
                if (rowName == null) {
                    throw ExcelUtil.buildException(this.getSourceCell(), UIText
                            .textDE("Es wurde weder eine Zeile noch eine Spalte mit dem Namen '%1' gefunden!")
                            .param("%1", (Data) Text.safeValueOf(namedCellReference[0]))
                            .build());
                }
            }
            catch (ExcelException e) {
                throw passException(e);
            }

            try {
                if (colName == null) {
                    throw ExcelUtil.buildException(this.getSourceCell(), UIText
                            .textDE("Es wurde weder eine Zeile noch eine Spalte mit dem Namen '%1' gefunden!")
                            .param("%1", (Data) Text.safeValueOf(namedCellReference[1]))
                            .build());
                }
            }
            catch (ExcelException e) {
                throw passException(e);
            }

            // Each name is resolved relative to the source cell, giving one cell on the row side
            // and one on the column side.
            ExcelCell rowCell = rowName.getTargetCell(this.getSourceCell());
            ExcelCell colCell = colName.getTargetCell(this.getSourceCell());

            try {
                //Both names must point to the same sheet
                if (rowCell.getSheet().getSheetIndex() != colCell.getSheet().getSheetIndex()) {
                    throw ExcelUtil.buildException(this.getSourceCell(), UIText
                            .textDE("Die angegebenen Namen '%1' und '%2' verweisen auf verschiedene Tabellenblätter!")
                            .param("%1", (Data) Text.safeValueOf(namedCellReference[0]))
                            .param("%2", (Data) Text.safeValueOf(namedCellReference[1]))
                            .build());
                }
            }
            catch (ExcelException e) {
                throw passException(e);
            }

            // Combines the row reference and the column reference into one cell reference before
            // resolving it.
            return resolveTargetCell(new ExcelCellReference(rowName, colName));
        }
        else {
            // Text that is not named-reference syntax is parsed as a plain cell address relative
            // to the source cell.
            return resolveTargetCell(ExcelReportingUtil.parseCellReference(this.getSourceCell(), this.name));
        }
    }

    private static ExcelException passException(ExcelException e) {
        return e;
    }
}
