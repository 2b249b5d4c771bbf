/*
 * Name command that labels a spreadsheet row, the row counterpart of the column name command.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.summa.shared.SummaTokens;

import java.util.StringTokenizer;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelCellReference;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelSheet;

/**
 * Sets the name of the row that range defines.
 */
public class ExcelReportingNameRowCommand extends AbstractExcelReportingNameCommand
{

    public ExcelReportingNameRowCommand(ExcelCell cell, StringTokenizer tokenz) throws ExcelException
    {
        super(cell, tokenz);
    }

    @Override
    public ExcelCellReference getCellReference()
    {
        // Builds a reference on the same sheet at this cell's row and column 0, with the two
        // boolean flags swapped compared with the column command.
        ExcelCell cell = this.getCell();
        ExcelSheet sheet = cell.getSheet();
        return new ExcelCellReference(sheet.getWorkbook().getSheetName(sheet.getSheetIndex()), cell.getRowIndex(),
                0, true, false);
    }

    @Override
    protected String getFunctionName()
    {
        // Supplies the row command token text as the function name.
        return SummaTokens.Commands.ROW.toString();
    }
}
