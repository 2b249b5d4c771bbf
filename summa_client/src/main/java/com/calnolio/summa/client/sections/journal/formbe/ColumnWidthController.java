/*
 * Reads and sets a column's fixed width or adjusting weight; both setters return a boolean result.
 */
package com.calnolio.summa.client.sections.journal.formbe;

public interface ColumnWidthController {

    double getColumnAdjustingWeight(Column column);

    int getColumnWidth(Column column);

    boolean setColumnAdjustingWidth(Column column, double adjustingWeight);

    boolean setColumnWidth(Column column, int width);

}
