/*
 * Supplies the table's look: symbols, row heights, column widths and cell formats. Widths are kept
 * per column type, not per column. ColumnSettings maps each column to a type byte from 0 to 3, and
 * all columns of one type share one width field. Resizing one column therefore changes every
 * column of its type and fires a single width-changed event. Row and label heights come from the
 * default font content height, formats come from ColumnSettings, and the bulk setters and the
 * weight setter do nothing.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.lisa.util.LNFont;
import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableFormatModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModelEvent;
import com.calnolio.lisa.widgets.treetable.NodeHeightContainer;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

class TranslationTreeTableFormatModel extends AbstractLNTreeTableFormatModel {

    /**
     * Settings providing the column types and formats
     */
    private ColumnSettings columnSettings;

    /**
     * Current width of the wide column
     */
    private int wideColumnWidth = 250;

    /**
     * Current width of the medium column
     */
    private int mediumColumnWidth = 150;

    /**
     * Current width of the narrow column
     */
    private int narrowColumnWidth = 50;
    
    /**
     * Current width of the large column
     */
    private int largeColumnWidth = 150;
    
    TranslationTreeTableFormatModel(ColumnSettings columnSettings) {
        this.columnSettings = columnSettings;
    }

    @NotNull
    @Override
    public Symbol getSymbol(Object object) {
        // Containers are the only supported rows; any other object throws ClassCastException with
        // its class name, and null throws NullPointerException from getClass.
        if (object instanceof SourceCodeStringContainer) {
            return Symbol.BULLET_GREEN_16;
        }

        throw new ClassCastException(object.getClass().getName());
    }

    @Override
    public int getRowHeight(Object object, boolean expanded, UIScaleContext uiScaleContext) {
        // Every row gets the same height whether or not it is expanded, and uiScaleContext is not
        // applied here.
        return defaultRowHeight();
    }

    @Override
    public void setRowHeight(Object object, int height) {
        // nop
    }

    @Override
    public void setRowHeight(NodeHeightContainer[] nodeHeightContainers) {
        // nop
    }

    @Override
    public int getColumnWidth(int column, UIScaleContext uiScaleContext) {

        // Stored widths are unscaled and pass through uiScaleContext on every read; types 3, 2, 1
        // and 0 map to large, medium, narrow and wide.
        byte columnType = columnSettings.getColumnType(column);
        switch (columnType) {
        case 3:
            return uiScaleContext.scaleValue(largeColumnWidth);
        case 2:
            return uiScaleContext.scaleValue(mediumColumnWidth);
        case 1:
            return uiScaleContext.scaleValue(narrowColumnWidth);
        case 0:
            return uiScaleContext.scaleValue(wideColumnWidth);
        default:
            // A type outside 0 to 3 throws, so ColumnSettings must only report those four values.
            throw new IllegalArgumentException("ColumnType " + columnType + " unknown");
        }
    }

    @Override
    public void setColumnWidth(int column, int newWidth) {

        // The new width is stored under the column's type, so every other column of that type
        // takes the same width on its next read.
        byte columnType = columnSettings.getColumnType(column);
        switch (columnType) {
        case 3:
            largeColumnWidth = newWidth;
            break;
            
        case 2:
            mediumColumnWidth = newWidth;
            break;

        case 1:
            narrowColumnWidth = newWidth;
            break;

        case 0:
            wideColumnWidth = newWidth;
            break;

        default:
            throw new IllegalArgumentException("ColumnType " + columnType + " unknown");
        }

        // Reached only for a known type, because an unknown type throws before any width is stored
        // or any event is fired.
        fireColumnWidthChanged();
    }

    @Override
    public void setColumnWidth(ColumnWidthContainer[] columnWidthContainers) {
        // nop
    }

    @Override
    public double getColumnAdjustingWeight(int column) {
        // Every column has weight 0.0, whatever the column.
        return 0.0;
    }

    @Override
    public void setColumnAdjustingWeight(int column, double weight) {
        // nop
    }

    @Override
    public LNCellFormat getCellFormat(Object dataExplorerObj, int column, boolean selected) {
        return columnSettings.getCellFormat(column);
    }

    @Override
    public LNCellFormat getColumnCellFormat(int column, boolean selected) {
        return null;
    }

    @Override
    public LNCellFormat getRowFormat(Object dataExplorerObj, boolean selected) {
        return columnSettings.getRowFormat(dataExplorerObj, selected);
    }

    @Override
    public LNCellFormat getColumnLabelFormat(int row, int column, boolean selected) {
        return columnSettings.getColumnLabelFormat();
    }

    @Override
    public int getColumnLabelRowHeight(int row, UIScaleContext uiScaleContext) {
        // Label rows use the default content height scaled by uiScaleContext.
        return uiScaleContext.scaleValue(defaultRowHeight());
    }

    private void fireColumnWidthChanged() {
        fireTreeTableModelEvent(
                new LNTreeTableModelEvent(this, LNTreeTableModelEvent.Type.TABLE_COLUMN_WIDTH_CHANGED));
    }

    private int defaultRowHeight() {
        return LNFont.getDefaultContentHeigth();
    }
}
