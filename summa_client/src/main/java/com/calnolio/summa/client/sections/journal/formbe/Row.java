package com.calnolio.summa.client.sections.journal.formbe;

import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;

import java.io.Serializable;

/**
 * A serializable form row: its index, its format, a chart flag and the cell at a given column.
 */
public interface Row extends Serializable {

    int getIndex();

    RowFormat getRowFormat();

    Cell getCell(Column column);

    boolean isChartRow();

}
