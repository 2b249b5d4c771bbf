package com.calnolio.summa.client.sections.position.multidim;

import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Defines support for a multi-dimensional column system.
 */
public interface MultiDimColumnSupport {
    
    void addListener(MultiDimColumnSupport.Listener listener);
    void removeListener(MultiDimColumnSupport.Listener listener);
    
    /** Call this method before this column support is accessed. */
    void activate();
    /** Call this method after this column support has been accessed. */
    void deactivate();
    
    /** @return the total number of columns. */
    int getColumnCount();
    
    /** @return the number of column label rows. */
    int getColumnLabelRowCount();

    /** @return label spanning for the specified cell */
    int getColumnLabelSpanning(int row, int col);

    /** @return the label object for the specified column label cell. */
    Object getColumnLabel(int row, int col);
    
    /** @return {@code true} if the respective column should be hidden (not displayed) if it only contains 0 values */
    boolean isHideColumnIfZero(int col);
    boolean hideSpannedColumns();

    /** @return the width of the specified column */
    int getColumnWidth(int col, UIScaleContext scalingConfig);

    /**
     * Fills the given format in place instead of returning a new one. MultiDimFormatModel passes
     * the same instance for every cell outside column 0.
     */
    void initCellFormat(LNCellFormat format, MultiDimNode node, int col, boolean showDrilldownInNode);
    
    LNCellFormat getColumnFormat(int col);
    
    LNCellFormat getColumnLabelFormat(int row, int col);

    /**
     * Each container pairs a column index with its new width. A single change arrives as a
     * one-element array.
     */
    void setColumnWidth(ColumnWidthContainer[] containers);

    /** Method is called whenever the corresponding view model changed. */
    void viewModelChanged();
    
    /**
     * AbstractMultiDimColumnSupport returns an empty collection here unless overridden.
     */
    Collection<CommentContainer> getComments(MultiDimNode node, int column);

    /**
     * Null by default, so callers must handle the absence of column configurations.
     */
    @Nullable
    default List<AbstractFinancialViewColumnConfig> getColumnConfigs() {
        return null;
    }
    
    /**
     * MultiDimFormatModel reacts only to columnWidthChanged and ignores the other three
     * notifications.
     */
    interface Listener {
        
        void structureChanged();
        
        void dataChanged();
        
        void columnWidthChanged();

        void cellDataChanged();
    }
}
