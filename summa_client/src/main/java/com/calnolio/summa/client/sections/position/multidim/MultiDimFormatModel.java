/*
 * Supplies cell, column, label and row formats for a multi-dimensional tree table. Shared static
 * formats cover the node column and the period, comparison and total backgrounds, while per-cell
 * formats, column widths and label formats are delegated to the column support and drill-down
 * icons come from the node support. A listener registered on the column support turns its column
 * width changes into a table event for the tree table.
 */
package com.calnolio.summa.client.sections.position.multidim;

import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.SparkLineCellContentFormatter;
import com.calnolio.lisa.widgets.treetable.DefaultLNTreeTableFormatModel;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModelEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableRowFormat;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public class MultiDimFormatModel extends DefaultLNTreeTableFormatModel {
    
    /**
     * Built with europe set, so it keeps only the thick border and alignment, without the red bold
     * text.
     */
    public static final LNCellFormat NODE_COLUMN_LABEL_EUR = nodeColumnLabelFormat(true);
    
    /**
     * The three flagged variants get the same black border; the plain label gets none.
     */
    public static final LNCellFormat VALUE_COLUMN_LABEL = valueColumnLabelFormat(false, false, false);
    public static final LNCellFormat VALUE_COLUMN_LABEL_LAST_ITEM_OF_GROUP = valueColumnLabelFormat(true, false, false);
    public static final LNCellFormat VALUE_COLUMN_LABEL_LAST_MONTH_OF_QUARTER = valueColumnLabelFormat(false, true, false);
    public static final LNCellFormat VALUE_COLUMN_LABEL_LAST_MONTH_OF_YEAR = valueColumnLabelFormat(false, false, true);
    
    /**
     * getCellFormat returns this instance directly for column 0, so it is shared by all rows.
     */
    public static final LNCellFormat NODE = nodeFormat();
    public static final LNCellFormat DEFAULT = defaultFormat();
    public static final LNCellFormat COMPARE_DIFF_ABS_REL_SUM = compareDiffFormat();
    /**
     * INTER_PERIOD, LIGHTBLUE_CONSOLIDATABLE and TOTAL look alike, but each calls greyBlueFormat,
     * so they are separate objects.
     */
    public static final LNCellFormat INTER_PERIOD = greyBlueFormat();
    public static final LNCellFormat ACTUAL_PERIOD = actualPeriodFormat();
    public static final LNCellFormat PROPERTIES = propertiesFormat();
    public static final LNCellFormat LEADOVER_PERIOD = grayPatternFormat();
    public static final LNCellFormat GROUP_TOTAL = bluePatternFormat();
    public static final LNCellFormat LIGHTBLUE_CONSOLIDATABLE = greyBlueFormat();
    public static final LNCellFormat TOTAL = greyBlueFormat();

    public static final LNCellFormat BLACK_THICK_RIGHT_BORDER = borderRightFormat(LNCellBorderStyle.BLACK_THICK);
    public static final LNCellFormat BLACK_THIN_RIGHT_BORDER = borderRightFormat(LNCellBorderStyle.BLACK);
    
    /**
     * Red bold text applies only when europe is false; both variants share the thick border and
     * alignment.
     */
    private static LNCellFormat nodeColumnLabelFormat(boolean europe) {
        LNCellFormat format = new LNCellFormat();
        format.setBorderStyle(3, LNCellBorderStyle.BLACK_THICK);
        format.setHorizontalAlignment(2);
        if (!europe) {
            format.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
            format.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        }
        return format;
    }
    
    /**
     * The flags are tested in order and the first true one sets the border, but as every branch
     * sets the same style, any flag set gives the same result.
     */
    private static LNCellFormat valueColumnLabelFormat(boolean lastItemOfGroup, boolean lastMonthOfQuarter,
            boolean lastMonthOfYear) {
        LNCellFormat format = new LNCellFormat();
        format.setHorizontalAlignment(1);
        
        if (lastItemOfGroup) {
            format.setBorderStyle(3, LNCellBorderStyle.BLACK);
        } else if (lastMonthOfQuarter) {
            format.setBorderStyle(3, LNCellBorderStyle.BLACK);
        } else if (lastMonthOfYear) {
            format.setBorderStyle(3, LNCellBorderStyle.BLACK);
        }
        return format;
    }
    
    private static LNCellFormat nodeFormat() {
        LNCellFormat format = new LNCellFormat();
        format.setBorderStyle(3, LNCellBorderStyle.BLACK_THICK);
        format.setHorizontalAlignment(2);
        return format;
    }

    /**
     * Every background format starts from a new default format, so each carries its own sparkline
     * formatter instance.
     */
    private static LNCellFormat defaultFormat() {
        LNCellFormat format = new LNCellFormat();
        format.setHorizontalAlignment(3);
        format.setCellContentFormatter(new SparkLineCellContentFormatter(false, false));
        return format;
    }

    private static LNCellFormat actualPeriodFormat() {
        LNCellFormat format = defaultFormat();
        format.setBackground(LNCellBackground.UNIQUE_LIGHT_GREY);
        format.setMarginBackground(LNCellBackground.UNIQUE_LIGHT_GREY);
        return format;
    }
    private static LNCellFormat propertiesFormat() {
        LNCellFormat format = defaultFormat();
        format.setBackground(LNCellBackground.UNIQUE_YELLOW);
        format.setMarginBackground(LNCellBackground.UNIQUE_YELLOW);
        return format;
    }
    private static LNCellFormat compareDiffFormat() {
        LNCellFormat format = defaultFormat();
        format.setBackground(LNCellBackground.UNIQUE_LIGHT_GREEN);
        format.setMarginBackground(LNCellBackground.UNIQUE_LIGHT_GREEN);
        return format;
    }
    private static LNCellFormat greyBlueFormat() {
        LNCellFormat format = defaultFormat();
        format.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        format.setMarginBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        return format;
    }
    private static LNCellFormat grayPatternFormat() {
        LNCellFormat format = defaultFormat();
        format.setBackground(LNCellBackground.PATTERN_GRAY);
        format.setMarginBackground(LNCellBackground.PATTERN_GRAY);
        return format;
    }
    private static LNCellFormat bluePatternFormat() {
        LNCellFormat format = defaultFormat();
        format.setBackground(LNCellBackground.PATTERN_BLUE);
        format.setMarginBackground(LNCellBackground.PATTERN_BLUE);
        return format;
    }
    
    /**
     * Only the border is set; alignment and background stay as a new format has them.
     */
    private static LNCellFormat borderRightFormat(LNCellBorderStyle borderStyle) {
        LNCellFormat format = new LNCellFormat();
        format.setBorderStyle(3, borderStyle);
        return format;
    }

    /**
     * Both supports are fixed at construction; the column support also drives widths and per-cell
     * formats.
     */
    private MultiDimColumnSupport columnSupport;
    private MultiDimNodeSupport nodeSupport;
    
    // Reused for every call of getCellFormat
    private LNCellFormat cellFormat = new LNCellFormat();

    public MultiDimFormatModel(MultiDimColumnSupport columnSupport, MultiDimNodeSupport nodeSupport) {
        this.columnSupport = columnSupport;
        this.nodeSupport = nodeSupport;
        // The listener is never removed in this class, so the column support keeps a reference to
        // this model for as long as it lives.
        columnSupport.addListener(new ColumnWidthListener());
    }
    
    @Override
    public int getRowHeight(Object obj, boolean showDrilldownInNode, UIScaleContext uiScalingConfig) {
        // Expects a FormatableNode; a row format registered under the node's id decides the
        // height, and without one the superclass default applies.
        FormatableNode rowNode = (FormatableNode) obj;
        LNTreeTableRowFormat rowFormat = Resources.getInstance().getRowFormat(rowNode.getRowFormatID());
        if (rowFormat != null) {
            return rowFormat.getHeight(showDrilldownInNode, uiScalingConfig);
        }
        return super.getRowHeight(obj, showDrilldownInNode, uiScalingConfig);
    }
    
    /**
     * Objects that are not formatable get NIL; any formatable object passed here is treated as a
     * MultiDimNode.
     */
    @NotNull
    public Symbol getSymbol(Object obj) {
        if (!(obj instanceof FormatableNode)) {
            return Symbol.NIL;
        }
        FormatableNode node = (FormatableNode) obj;
        
        // When the node's children dimension was changed, its own symbol is combined with a
        // drill-down icon, cascaded with the drill-down dimension's symbol when that is not NIL; a
        // NIL dimension symbol leaves DRILLDOWN_16 alone as the added icon.
        if (nodeSupport.hasChangedChildrenDimension((MultiDimNode) obj)) {
            final Symbol drilldownDimensionSymbol =
                    nodeSupport.getDrillDownDimensionSymbol((MultiDimNode) obj);
            final Symbol additionalIcon;
            if (drilldownDimensionSymbol.isNIL()) {
                additionalIcon = Symbol.DRILLDOWN_16;
            } else {
                additionalIcon =
                        Symbol.createCascadingSymbol(Symbol.DRILLDOWN_16, drilldownDimensionSymbol);
            }
            
            return Symbol.createMultiSymbol(node.getSymbol(), additionalIcon);
        } else {
            return node.getSymbol();
        }
    }
    
    /**
     * The col argument is ignored: with one column, or none, every column weighs 1.0, with five
     * columns each weighs 0.0, and a missing column support also gives 0.0.
     */
    public double getColumnAdjustingWeight(int col) {
        // only a single column takes part in width adjustment
        return (columnSupport != null)?(columnSupport.getColumnCount() <= 1)?1.0:0.0:0.0;
    }
    
    public int getColumnWidth(int col, UIScaleContext uiScalingConfig) {        
        return columnSupport.getColumnWidth(col, uiScalingConfig);
    }

    /**
     * Wraps the single width in a one-element array for the column support.
     */
    @Override
    public void setColumnWidth(int column, int newWidth) {
        columnSupport.setColumnWidth(new ColumnWidthContainer[]{new ColumnWidthContainer(column, newWidth)});
    }

    public void setColumnWidth(ColumnWidthContainer[] columnWidths) {
        columnSupport.setColumnWidth(columnWidths);
    }

    /**
     * Column 0 always gets the shared node format. For other columns the same cellFormat object is
     * refilled and returned on each call, so a caller has to use the result before the next call
     * overwrites it.
     */
    public LNCellFormat getCellFormat(Object obj, int col, boolean showDrilldownInNode) {
        if (col == 0) {
            return NODE;
        }
        
        columnSupport.initCellFormat(cellFormat, (MultiDimNode) obj, col, showDrilldownInNode);
        return cellFormat;
    }
    
    public LNCellFormat getColumnCellFormat(int col, boolean showDrilldownInNode) {
        return columnSupport.getColumnFormat(col);
    }
    
    @Override
    public LNCellFormat getColumnLabelFormat(int row, int col, boolean showDrilldownInNode) {
        return columnSupport.getColumnLabelFormat(row, col);
    }
    
    /**
     * Returns null when no row format is registered for the node's id; otherwise
     * showDrilldownInNode picks the expanded or the plain row format.
     */
    public LNCellFormat getRowFormat(Object obj, boolean showDrilldownInNode) {
        FormatableNode rowNode = (FormatableNode) obj;
        int rowFormatID = rowNode.getRowFormatID();
        LNCellFormat format = null;
        LNTreeTableRowFormat rowFormat = Resources.getInstance().getRowFormat(rowFormatID);
        if (rowFormat != null) {
            if (showDrilldownInNode) {
                format = rowFormat.getExpandedRowFormat();
            } else {
                format = rowFormat.getRowFormat();
            }
        }
        return format;
    }
    
    /**
     * Only column width changes are passed on; the other notifications are ignored.
     */
    private class ColumnWidthListener implements MultiDimColumnSupport.Listener {

        @Override
        public void structureChanged() {
            // not required
        }

        @Override
        public void dataChanged() {
            // not required
        }

        @Override
        public void columnWidthChanged() {
            // The event's source is this listener instance, not the format model.
            fireTreeTableModelEvent(new LNTreeTableModelEvent(this,
                    LNTreeTableModelEvent.Type.TABLE_COLUMN_WIDTH_CHANGED));
        }

        @Override
        public void cellDataChanged() {
            // not required
        }
    }
}
