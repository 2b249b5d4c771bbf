/*
 * Holds a fixed boolean for a sheet cell position; the parser uses it to mark a block as
 * auto-storno.
 */
package com.calnolio.summa.database.model.excel.converter;

/**
 * Speichert einen boolean-Wert einer Excel-Zelle.
 */
class ExcelCellBoolean extends ExcelCell
{

    private boolean value;

    public ExcelCellBoolean(int row, int column, boolean value)
    {
        super(row, column);
        this.value = value;
    }

    public boolean getValue()
    {
        return value;
    }
}
