package com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * A definition of a column for a position container
 *
 */
public interface PositionModelColumn<T>
{
    /**
     * Returns the value of the cell with given row and column index
     * The row index of <code>row</code> can be different from <code>rowIndex</code>
     * @param row the row
     * @param rowIndex the row index
     * @param columnIndex the column index
     * @return the value of that cell
     */
    T getValue(Row row, int rowIndex, int columnIndex);

    /**
     * Sets the value of the cell with given row and column index
     * The row index of <code>row</code> can be different from <code>rowIndex</code>
     * @param row the row
     * @param value the new value of that row
     * @param columnIndex the column index
     */
    void setValue(Row row, T value, int columnIndex);

    /**
     * Returns the format of the cell with given row and column index.
     * The row index of <code>row</code> can be different from <code>rowIndex</code>
     * @param row the row
     * @param rowIndex the row index
     * @param columnIndex the column index
     * @param editable indicates wether this column should be editable
     * @return the format of that cell
     */
    LNCellFormat getCellFormat(Row row, int rowIndex, int columnIndex, boolean editable);

    /**
     * Returns the cell type of this column.
     * @param columnIndex the index of this column
     * @return the column type
     */
    LNTableCellType getCellType(int columnIndex);

    /**
     * Returns how many columns the columns has the span for the column header value.
     * @return positive number
     */
    int getColumnLabelSpanning();

    /**
     * Returns the label of this column.
     * @return an instance of {@link Data} representing the column label
     */
    @NotNull Data getColumnLabel();
}
