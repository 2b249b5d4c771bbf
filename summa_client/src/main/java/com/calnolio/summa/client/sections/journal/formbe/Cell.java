/*
 * Immutable pairing of a column and a row with optional metadata, printed as "[row|column]" from
 * their toString values.
 */
package com.calnolio.summa.client.sections.journal.formbe;

public final class Cell {

    private Column column;
    private Row row;
    private CellMetaData metaData;

    /**
     * Leaves metaData null, so code that edits or formats cells must handle a cell without
     * metadata.
     */
    public Cell(Column column, Row row) {
        this.column = column;
        this.row = row;
    }

    public Cell(Column column, Row row, CellMetaData metaData) {
        this.column = column;
        this.row = row;
        this.metaData = metaData;
    }

    public final Column getColumn() {
        return column;
    }

    public final Row getRow() {
        return row;
    }
    
    public final CellMetaData getMetaData() {
        return metaData;
    }

    @Override
    public String toString() {
        return "[" + getRow() + "|" + getColumn() + "]";
    }

}
