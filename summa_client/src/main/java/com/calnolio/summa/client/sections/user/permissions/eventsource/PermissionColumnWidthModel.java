/*
 * Keeps the column widths of the permission tree table in just two values: one for column 0 and
 * one shared by every other column. They start at 200 and 20, and clear restores those starting
 * values.
 */
package com.calnolio.summa.client.sections.user.permissions.eventsource;

import com.calnolio.lisa.widgets.table.ColumnWidthSupport;

class PermissionColumnWidthModel implements ColumnWidthSupport {

    private int firstColumnWidth = 200;
    private int otherColumnWidth = 20;

    public void clear() {
        this.firstColumnWidth = 200;
        this.otherColumnWidth = 20;
    }

    @Override
    public boolean setColumnWidth(int columnIndex, int width) {
        // Any index other than 0 writes the shared value. For example, setting column 2 to 30 also
        // makes column 1 report 30.
        if (columnIndex == 0)
            this.firstColumnWidth = width;
        else
            this.otherColumnWidth = width;
        return true;
    }

    @Override
    public int getColumnWidth(int columnIndex) {
        if (columnIndex == 0)
            return firstColumnWidth;
        else
            return otherColumnWidth;
    }

    /**
     * Minimum widths are 100 for column 0 and 20 for every other column.
     */
    public int getMinColumnWidth(int columnIndex) {
        if (columnIndex == 0)
            return 100;
        else
            return 20;
    }

    @Override
    public boolean setColumnAdjustingWeight(int columnIndex, double weight) {
        // Weight-based adjusting is not supported: setting a weight returns false, and every
        // column reports a weight of 0.0.
        return false;
    }

    @Override
    public double getColumnAdjustingWeight(int columnIndex) {
        return 0.0;
    }

    /**
     * A resize request on a column resizes that same column.
     */
    public int getResizeColumnIndex(int columnIndex) {
        return columnIndex;
    }
}
