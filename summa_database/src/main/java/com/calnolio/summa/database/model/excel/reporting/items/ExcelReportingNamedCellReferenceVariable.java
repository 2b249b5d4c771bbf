package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.summa.database.model.excel.reporting.ExcelReportingUtil;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelCellReference;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

/**
 * An Excel reporting variable that references another cell within the workbook using a name.
 */
class ExcelReportingNamedCellReferenceVariable extends AbstractExcelReportingCellReferenceVariable
{
    /**
     * A null secondName marks a single-name reference, which getTargetCell resolves without
     * combining.
     */
    private String firstName;
    private String secondName;

    /**
     * Creates a new ExcelReportingNamedCellReferenceVariable with the given name and location.
     *
     * @param cell     the cell that represents this variable, not <code>null</code>
     * @param reference the name of the target cell in the workbook, not <code>null</code>
     * @throws ExcelException if the reference is invalid
     */
    public ExcelReportingNamedCellReferenceVariable(ExcelCell cell, String name, String reference)
            throws ExcelException
    {
        super(cell, name);
        String[] parts = ExcelReportingUtil.parseNamedCellReference(reference);
        this.firstName = parts[0];
        this.secondName = parts[1];
    }

    @Override
    protected ExcelCell getTargetCell(ExcelReportingValueContext context) throws ExcelException
    {
        if (this.secondName == null)
        {
            // only one name given
            ExcelCellReference firstReference = context.getNamedReference(this.firstName);
            if (firstReference == null)
            {
                throw ExcelUtil.buildException(this.getCell(),
                        UIText.textDE("Es wurde weder eine Zeile noch eine Spalte mit dem Namen '%1' gefunden!")
                                .param("%1", (Data) Text.safeValueOf(this.firstName)).build());
            }
            return this.resolveTargetCell(firstReference);
        }
        else
        {
            // two names given: combine both references
            return this.resolveTargetCell(this.resolveTargetReference(context));
        }
    }

    /**
     * Combines the references of both names into one reference.
     * @param context the value context holding the named references
     * @return the reference spanning both named references
     */
    private ExcelCellReference resolveTargetReference(ExcelReportingValueContext context) throws ExcelException
    {
        ExcelCellReference firstReference = context.getNamedReference(this.firstName);
        ExcelCellReference secondReference = context.getNamedReference(this.secondName);

        // Both names are looked up before either is checked. A missing first name is reported
        // before a missing second one.
        if (firstReference == null)
        {
            throw ExcelUtil.buildException(this.getCell(),
                    UIText.textDE("Es wurde weder eine Zeile noch eine Spalte mit dem Namen '%1' gefunden!")
                            .param("%1", (Data) Text.safeValueOf(this.firstName)).build());
        }

        if (secondReference == null)
        {
            throw ExcelUtil.buildException(this.getCell(),
                    UIText.textDE("Es wurde weder eine Zeile noch eine Spalte mit dem Namen '%1' gefunden!")
                            .param("%1", (Data) Text.safeValueOf(this.secondName)).build());
        }

        // Both references are resolved relative to this variable's cell only so their sheets can
        // be compared.
        ExcelCell firstCell = firstReference.getTargetCell(this.getCell());
        ExcelCell secondCell = secondReference.getTargetCell(this.getCell());

        // Combining names that resolve to different sheets is rejected by comparing sheet indexes.
        if (firstCell.getSheet().getSheetIndex() != secondCell.getSheet().getSheetIndex())
        {
            throw ExcelUtil.buildException(this.getCell(), UIText.textDE(
                    "Die angegebenen Namen '%1' und '%2' verweisen auf verschiedene Tabellenblätter!")
                    .param("%1", (Data) Text.safeValueOf(this.firstName)).param("%2", (Data) Text.safeValueOf(this.secondName)).build());
        }

        // The combined reference is built from the two references themselves, not from the cells
        // resolved above.
        return new ExcelCellReference(firstReference, secondReference);
    }
}
