/*
 * Base for leaf columns in the column tree. Each leaf reports one column and one level and returns
 * itself for the only valid position, so ColumnGroup can treat leaves and groups alike.
 * DelegateFormatter forwards every Formatter call to a wrapped instance, so subclasses such as
 * AbstractValueColumn.ValueFormatter override only the calls they need.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;

/**
 * A leaf column: it spans exactly one column and one level. Its cells show the data items of
 * {@link MultiDimNode rows}.
 */
public abstract class Column implements ColumnItem {

    public abstract Object getDataItem(MultiDimNode row, FinancialViewConfigContext config);

    @Override
    public abstract void invalidateCache();

    public abstract Formatter getFormatter();

    @Override
    public final int getColumnCount() {
        return 1;
    }

    @Override
    public final Column getColumn(int index) {
        // Any index but 0 throws, since a leaf spans exactly one column.
        if (index != 0) {
            throw new ArrayIndexOutOfBoundsException("Column: " + index);
        }
        return this;
    }

    @Override
    public final int getLevelCount() {
        return 1;
    }

    @Override
    public final ColumnItem getColumnItem(int levelIndex, int columnIndex) {
        // Only position (0, 0) exists. ColumnGroup's lookup arrives here with the level and column
        // left over after subtracting sibling widths.
        if (levelIndex != 0 || columnIndex != 0) {
            throw new ArrayIndexOutOfBoundsException("Column: " + columnIndex + ", Level: " + levelIndex);
        }
        return this;
    }

    /**
     * A null result means the column offers no chart support; subclasses override this to provide
     * it.
     */
    public ChartableSupport getChartableSupport() {
        return null;
    }

    protected static abstract class DelegateFormatter implements Formatter {
        private Formatter delegate;

        protected DelegateFormatter(Formatter delegate) {
            this.delegate = delegate;
        }

        @Override
        public LNCellFormat getColumnLabelFormat(FinancialViewConfigContext config) {
            return delegate.getColumnLabelFormat(config);
        }

        @Override
        public LNCellFormat getColumnFormat(FinancialViewConfigContext config) {
            return delegate.getColumnFormat(config);
        }

        @Override
        public int getColumnWidth(FinancialViewConfigContext config) {
            return delegate.getColumnWidth(config);
        }

        @Override
        public void setColumnWidth(FinancialViewConfigContext config, int width) {
            delegate.setColumnWidth(config, width);
        }

        @Override
        public void initCellFormat(LNCellFormat cellFormat, MultiDimNode row, FinancialViewConfigContext config) {
            delegate.initCellFormat(cellFormat, row, config);
        }
    }
}
