/*
 * Name command that labels a spreadsheet column: the name is pointed at the column of the cell the
 * command was written in.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.summa.shared.SummaTokens;

import java.util.StringTokenizer;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelCellReference;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelSheet;

/**
 * Sets the name of the column that range defines.
 */
public class ExcelReportingNameColumnCommand extends AbstractExcelReportingNameCommand
{
    public ExcelReportingNameColumnCommand(ExcelCell cell, StringTokenizer tokenizer) throws ExcelException
    {
        super(cell, tokenizer);
    }

    @Override
    public ExcelCellReference getCellReference()
    {
        // Builds a reference on this cell's sheet, anchored at row 0 of this cell's column, so the
        // command's own row does not matter.
        ExcelCell cell = this.getCell();
        ExcelSheet sheet = cell.getSheet();
        return new ExcelCellReference(sheet.getWorkbook().getSheetName(sheet.getSheetIndex()), 0,
                cell.getColumnIndex(), false, true);
    }

    @Override
    protected String getFunctionName()
    {
        // The column command token text is the function name given to the base class.
        return SummaTokens.Commands.COLUMN.toString();
    }

}
