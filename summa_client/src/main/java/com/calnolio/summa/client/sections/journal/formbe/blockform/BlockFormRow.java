/*
 * A row bound to a block and a fixed index, with factories for two filler rows: an empty row in
 * the default format and a block-end row in an underlined format. Neither filler is a chart row.
 * Each getCell call builds a new Cell without metadata, so editors and value-change actions skip
 * these rows.
 */
package com.calnolio.summa.client.sections.journal.formbe.blockform;

import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.Row;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;

public abstract class BlockFormRow implements Row {

    private FormBlock block;
    /**
     * Set once in the constructor and not recomputed if rows shift.
     */
    private int index;

    public BlockFormRow(FormBlock block, int index) {
        this.block = block;
        this.index = index;
    }

    public final FormBlock getBlock() {
        return block;
    }

    @Override
    public final int getIndex() {
        return index;
    }

    public static BlockFormRow getEmptyRow(FormBlock block, int index) {
        return new BlockFormRow(block, index) {

            @Override
            public RowFormat getRowFormat() {
                return RowFormat.DEFAULT;
            }

            @Override
            public Cell getCell(Column column) {
                // Builds a new Cell on each call, and Cell does not override equals, so the cells
                // from two calls are not equal.
                return new Cell(column, this);
            }

            @Override
            public boolean isChartRow() {
                return false;
            }

        };
    }

    public static BlockFormRow getBlockEndRow(FormBlock block, int index) {
        return new BlockFormRow(block, index) {

            @Override
            public RowFormat getRowFormat() {
                return new RowFormat(RowFormat.FORMAT_TYPE_UNDERLINED, true);
            }

            @Override
            public Cell getCell(Column column) {
                return new Cell(column, this);
            }

            @Override
            public boolean isChartRow() {
                return false;
            }

        };
    }

}
