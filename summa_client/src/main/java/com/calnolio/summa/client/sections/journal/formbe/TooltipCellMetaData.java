package com.calnolio.summa.client.sections.journal.formbe;

/**
 * Cell metadata that also supplies a tooltip string for a cell.
 */
public interface TooltipCellMetaData extends CellMetaData {

    String getTooltip(Cell cell);

}
