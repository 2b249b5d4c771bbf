/*
 * Adapts a FormBlockRow to a BlockFormRow at a given row of a FormBlock, taking its row format
 * from the wrapped row and building each cell from metadata that subclasses supply per column.
 */
package com.calnolio.summa.client.sections.journal.formbe.blockform;

import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.CellMetaData;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;

public abstract class FormBlockRowWrapper extends BlockFormRow {
    private FormBlockRow blockRow;

    public FormBlockRowWrapper(FormBlock block, int row, FormBlockRow blockRow) {
        super(block, row);
        this.blockRow = blockRow;
    }

    @Override
    public final RowFormat getRowFormat() {
        return blockRow.getRowFormat();
    }

    public final FormBlockRow getBlockRow() {
        return blockRow;
    }

    @Override
    public final Cell getCell(Column column) {
        // Each call creates a new Cell, so callers never share one instance across calls.
        return new Cell(column, this, getCellMetaData(column));
    }

    protected abstract CellMetaData getCellMetaData(Column col);
}
