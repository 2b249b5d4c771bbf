/*
 * Holds a double for a sheet cell position. The value either comes from parsing the cell's text,
 * with a default for an empty cell, or is passed in directly. clone and copy create new instances
 * at the same row and column.
 */
package com.calnolio.summa.database.model.excel.converter;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.sarah.shared.container.excel.ExcelBESheetContainer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

/**
 * Speichert einen double-Wert einer Excel-Zelle.
 */
class ExcelCellDouble extends ExcelCell
{

    private double value;

    public ExcelCellDouble(int row, int column, ExcelBESheetContainer sheetContainer, double defaultValue)
          throws ImportParseException
    {
        super(row, column);
        this.value = parseDouble(sheetContainer, row, column, defaultValue);
    }

    /**
     * Skips parsing, so this constructor cannot fail; clone and copy use it.
     */
    public ExcelCellDouble(int row, int column, double value)
    {
        super(row, column);
        this.value = value;
    }

    public double getValue()
    {
        return value;
    }

    /**
     * Keeps the cell position but replaces the value, so errors can still point to the original
     * cell.
     */
    public ExcelCellDouble clone(double value)
    {
        return new ExcelCellDouble(getRow(), getColumn(), value);
    }

    /**
     * Liest eine Zahl aus der angegebenen Zelle.
     *
     * @param defaultValue will be used, when no value is provided
     */
    public static double parseDouble(ExcelBESheetContainer sheetContainer, int row_i, int column_i, double defaultValue)
          throws ImportParseException
    {
        final String value = sheetContainer.getValue(row_i, column_i);
        // Only a zero-length string takes the default; a factor cell left empty therefore gives
        // 1.0.
        if (value.length() == 0) {
            return defaultValue;
        } else {
            try {
                // A comma is turned into a decimal point, so "1,5" gives 1.5. "1.234,5" becomes
                // "1.234.5", which cannot be parsed and leads to the error below.
                return Double.parseDouble(value.replace(',', '.'));
            } catch (NumberFormatException e) {
                throw new ImportParseException(UIText
                      .textDE("%1: Fehler beim Einlesen der Zahl '%2'")
                      .param("%1", (Data) Text.safeValueOf(sheetContainer.getCellName(row_i, column_i)))
                      .param("%2", (Data) Text.safeValueOf(value))
                      .build(), e);
            }
        }
    }

    public ExcelCellDouble copy()
    {
        return new ExcelCellDouble(getRow(), getColumn(), getValue());
    }
}
