/*
 * Supplies column layout for a multi-dimensional table that shows exactly one value column with no
 * header label rows, no custom cell or label formats, and no hiding rules. Its only state is the
 * stored width of that column, which setColumnWidth updates from incoming width entries and
 * getColumnWidth hands back scaled to the current UI scale.
 */
package com.calnolio.summa.client.sections.position.multidim;

import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.ui_scaling.dto.UIScaleContext;

/**
 * Standard implementation for a single value column.
 */
public class OneColumnMultiDimColumnSupport extends AbstractMultiDimColumnSupport {

    /**
     * Unscaled width of the single column; it stays 0 until setColumnWidth receives an entry for
     * column 0.
     */
    private int columnWidth;

    @Override
    public void activate() {
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void viewModelChanged() {
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public int getColumnLabelRowCount() {
        return 0;
    }

    @Override
    public Object getColumnLabel(final int row, final int column) {
        return null;
    }

    @Override
    public int getColumnLabelSpanning(final int row, final int column) {
        return 0;
    }

    /**
     * The column argument is ignored because there is only one column, and the stored width is
     * scaled on every call, so a width of 100 comes back as whatever scaleValue(100) yields.
     */
    @Override
    public int getColumnWidth(final int column, final UIScaleContext scaleContext) {
        return scaleContext.scaleValue(columnWidth);
    }

    @Override
    public void initCellFormat(final LNCellFormat cellFormat, final MultiDimNode rowNode, final int column, final boolean singleNodeSelected) {
    }

    @Override
    public LNCellFormat getColumnFormat(final int column) {
        return null;
    }

    @Override
    public LNCellFormat getColumnLabelFormat(final int row, final int column) {
        return null;
    }

    /**
     * Only entries for column 0 are applied, and listeners are notified only when the width
     * actually changes; with a stored width of 100, an entry of 120 sets it and fires once, while
     * a second call with 120 does nothing.
     */
    @Override
    public final void setColumnWidth(final ColumnWidthContainer[] widths) {
        for (int column = 0; column < widths.length; column++) {
            if (widths[column].getColumn() == 0 && widths[column].getWidth() != columnWidth) {
                columnWidth = widths[column].getWidth();
                fireColumnWidthChanged();
            }
        }
    }

    public DimObjects getColumnDimensions(final MultiDimNode rowNode, final int column) {
        return null;
    }

    @Override
    public boolean isHideColumnIfZero(int column) {
        return false;
    }

    @Override
    public boolean hideSpannedColumns() {
        return false;
    }

}
