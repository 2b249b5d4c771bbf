package com.calnolio.summa.client.widgets.financialchart;

import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;

import java.awt.Color;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * <code>FinancialChartModelDataSource</code> will be used by {@link FinancialChartModel}
 * to get some information such as background color, unit text {@link ln.base_data.i18n.UIText},
 * and handle editing the values from USER EVENTS to the CHART.
 */
public interface FinancialChartModelDataSource
{
    /**
     * add listener to this data source
     * @param listener
     */
    public void addDataSourceListener(Listener listener);
    /**
     * remove listener
     * @param listener
     */
    public void removeDataSourceListener(Listener listener);
    /**
     * Get chart unit text.
     * @param valueRows the value rows
     *
     * @return the chart unit text
     */
    @NotNull
    public UIText getUnitUIText(Object[] valueRows);
    /**
     * Get the pie chart title.
     *
     * @return the pie chart title object.
     */
    public Object getPieChartTitle();
    /**
     * Get the number of compare columns.
     *
     * @return the number of compare columns.
     */
    public int getCompareColumnCount();
    /**
     * Check if the given value column should be displayed.
     *
     * @param col The value column index.
     * @return True if the column should be displayed, false otherwise.
     */
    public boolean isColumnVisible(int col);
    /**
     * Checks if the value row should be displayed.
     *
     * @param value the row object
     * @return true if the row should be displayed, false otherwise.
     */
    public boolean isRowVisible(Object value);
    /**
     * Checks if the cell described by the value row and column is highlighted.
     *
     * @param row    the row object.
     * @param column the value column.
     * @return true if highlighted, false otherwise.
     */
    public boolean isHighlighted(Object row, int column);
    /**
     * Get the highlight color.
     *
     * @return highlight color or null.
     */
    public Color getHighlightColor();
    /**
     * Set a new focus at the specified cell in the data source.
     *
     * @param row    the selected row.
     * @param column the selected column.
     */
    public void setNewFocus(Object row, int column);
    /**
     * Get the background data for the specified column.
     *
     * @param column the column whose background will be returned.
     *
     * @return background data for specified column or null.
     */
    public LNCellBackground getBackground(int column);
    /**
     * Checks if a vertical row line should be drawn after the specified column.
     *
     * @param col the column index.
     * @return true if a vertical line should be drawn after the column, false otherwise.
     */
    public boolean drawVerticalLineAfter(int col);
    /**
     * Get the {@link UserActionList} applicable for the specified cell.
     *
     * @param row    the selected row.
     * @param column the selected column.
     * @return UserActions applicable for this cell or null.
     */
    public UserActionList getUserActionList(Object row, int column);
    /**
     * Get the index of the last column.
     *
     * @return the last column.
     */
    public int getLastColumn();
    /**
     * Get the index of the first column.
     *
     * @return the first column.
     */
    public int getFirstColumn();
    /**
     * Get the cell data at the specified cell.
     *
     * @param row    the row of the cell.
     * @param column the column of the cell.
     * @return cell data at the specified cell or null.
     */
    public Object getDataItem(Object row, int column);
    /**
     * Called when a new value is entered in the chart.
     *
     * @param row    the row of the cell.
     * @param column the column of the cell.
     * @param value  new value for the selected cell.
     */
    public void setValueAt(Object row, int column, double value);
    /**
     * Checks whether the value should be editable.
     *
     * @return true if editable, false otherwise.
     */
    public boolean isEditable();
    /**
     * Checks whether the specified cell should be editable.
     *
     * @param row the row of the cell.
     * @param col the column of the cell.
     * @return true if the cell is editable, false otherwise.
     */
    public boolean isCellEditable(Object row, int col);
    /**
     * Get the tree table component selection
     * @return {@link LNTreeTableSelection} of the model data source or null
     */
    public LNTreeTableSelection getSelection();
    /**
     * Checks if the specified column is the first value column in the data source.
     *
     * @param col the column index
     * @return true if the specified column is the first value column, false otherwise.
     */
    public boolean isFirstValueColumn(int col);
    /**
     * Get the label for the specified column.
     * @param col the column index.
     * @return label or null.
     */
    public Object getColumnLabel(int col);
    /**
     * Get the label for the specified row.
     * @param row the row value.
     * @return label or null.
     */
    public Object getRowLabel(Object row);
    /**
     * Get the comparison column label for the specified column.
     *
     * @param col the column index.
     * @return comparison master column data label or null.
     */
    public Object getMasterCompareColumnLabel(int col);

    /**
     * FinancialChartModel does not consult this. It decides the legend from its own showLegend
     * flag and from whether a single row is charted.
     */
    public boolean isShowLegend();

    /**
     * Handler interface for chart data source events. An implementation of this
     * interface should understands the possible events and call the right method
     * to change the state of the model base on the new data source state.
     */
    public interface Listener
    {

        /**
         * Called when the data source structure was changed.
         */
        void modelChanged();
        /**
         * Called when the selection was changed.
         */
        void selectionChanged();
        /**
         * Called when the focus was changed.
         */
        void focusChanged();
    }
}
