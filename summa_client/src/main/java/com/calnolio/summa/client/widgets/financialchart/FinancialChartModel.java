/*
 * Builds the series and category data that a chart draws from the current tree-table selection of
 * a FinancialChartModelDataSource. Each reset clears the series and categories and refills them
 * through one of three builders, chosen by the compare column count and the chart type. The
 * builders record in rowNodes and columnIndexes how chart coordinates map back to data source rows
 * and columns, so edits, highlights, focus and user actions can be forwarded. A nested listener
 * rebuilds on model and selection changes, and a per-row cache keeps data items between rebuilds
 * until the model changes.
 */
package com.calnolio.summa.client.widgets.financialchart;

import com.calnolio.lisa.chart.AbstractLNChartModel;
import com.calnolio.lisa.chart.Column;
import com.calnolio.lisa.chart.LNChartModelEvent;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Chart coordinates throughout: y picks a series (an entry in columns, one per selected row or
 * compare slot), and x picks a position inside that series, which is also a category in rowLabels.
 */
public class FinancialChartModel extends AbstractLNChartModel
{
    private final FinancialChartModelDataSource dataSource;
    private final ModelDataSourceListener modelListener = new ModelDataSourceListener();

    /**
     * Chart type 7 is the one reset builds with buildPieChart; every other value goes through the
     * row or compare builders.
     */
    private byte chartType = 1;
    /**
     * Set by each builder: true when series were produced, false when an error text was stored
     * under KEY_error instead.
     */
    private boolean valid = false;
    /**
     * While true, reset skips every builder and reports that no data is selected.
     */
    private boolean invalidView = false;

    private final List<Column> columns = new ArrayList<Column>();
    private final List<Object> rowLabels = new ArrayList<Object>();
    /**
     * Keyed texts for title, subtitle, axes and errors; getTextForKey turns any missing key into
     * Text.NIL, so callers never see null.
     */
    private final HashMap<String, Data> texts = new HashMap<String, Data>();
    /**
     * Set only by buildRowChart when exactly one distinct row was charted; it hides the legend,
     * because the title already names that row.
     */
    private boolean singleRowSelected = false;
    private boolean showLegend = true;
    private boolean usePerspective = true;

    /**
     * Indexed by series y and holds the data source row behind each series; buildCompareChart
     * fills every slot with the same focused row.
     */
    private Object[] rowNodes;
    /**
     * Indexed by category x and holds the data source column shown there, so calls back to the
     * data source use the real column index and not the chart position.
     */
    private int[] columnIndexes;

    /**
     * Roll-over cell in chart coordinates, with -1 in both fields meaning no roll-over.
     */
    private int rollOverRow = -1;
    private int rollOverColumn = -1;

    /**
     * Created lazily by reset and replaced on every model change, so values survive selection
     * changes but not structural ones.
     */
    private DataItemCache dataItemCache = null;

    /**
     * The four keys start as Text.NIL so the title and axis texts are defined before the first
     * reset.
     */
    public FinancialChartModel(FinancialChartModelDataSource dataSource)
    {
        this.dataSource = dataSource;
        texts.put("KEY_yLeft", Text.NIL);
        texts.put("KEY_x", Text.NIL);
        texts.put("KEY_subTitle", Text.NIL);
        texts.put("KEY_title", Text.NIL);
    }
    public void activate()
    {
        dataSource.addDataSourceListener(modelListener);
        // The listener defers its rebuild with invokeLater, so the reset that follows builds the
        // chart at once and a second rebuild with a fresh cache runs later on the event thread.
        modelListener.modelChanged();

        reset();

        fireChartModelChange(new LNChartModelEvent((byte) 4));
    }
    public void deactivate()
    {
        dataSource.removeDataSourceListener(modelListener);
        fireChartModelChange(new LNChartModelEvent((byte) 5));
    }
    @Override
    public int getRowCount()
    {
        return rowLabels.size();
    }
    @Override
    public int getColumnCount(byte axis)
    {
        // Only axis 0 carries series; any other axis reports no columns.
        if (axis == 0) {
            return columns.size();
        }
        return 0;
    }
    @Override
    public Object getValueAt(int x, int y, byte axis)
    {
        // Series y, position x; neither index is checked, unlike getTextAt.
        return columns.get(y).getValueAt(x);
    }
    @Override
    public String getTextAt(int x, int y, byte axis)
    {
        // An out-of-range series gives an empty string instead of an exception; an UnlimitedNumber
        // value prints its unlimited sign through its toString.
        if (y < 0 || y >= columns.size()) {
            return "";
        }
        Number num = columns.get(y).getValueAt(x);
        return (num == null) ? "" : num.toString();
    }
    @Override
    public String getTextForRow(int x)
    {
        // Data labels go through the display formatter; other labels use toString, and a null
        // label stays null.
        Object label = rowLabels.get(x);
        if (label instanceof Data) {
            return DisplayDataFormatContextManager.toDisplayString((Data)label);
        }
        return (label == null) ? null : label.toString();
    }
    @Override
    public String getTextForColumn(int y, byte axis)
    {
        Column column = columns.get(y);
        if (column == null) {
            return "";
        }
        Object label = column.getLabel();
        return (label == null) ? "" : label.toString();
    }
    @Override
    @NotNull
    public Data getTextForKey(String key)
    {
        // A key that was never stored, such as KEY_error before any failed build, returns
        // Text.NIL.
        final Data text = texts.get(key);
        if(text==null)
            return Text.NIL;
        return text;
    }
    @Override
    public byte getChartType()
    {
        return chartType;
    }
    @Override
    public boolean isValid()
    {
        return valid;
    }
    @Override
    public void setValueAt(int x, int y, double value, byte axis)
    {
        // The chart reports an edit at (x, y); this maps it to the source row of series y and the
        // source column of category x.
        dataSource.setValueAt(rowNodes[y], columnIndexes[x], value);
    }
    @Override
    public boolean isEditable()
    {
        return dataSource.isEditable();
    }
    @Override
    public boolean isColumnEditable(int x, int y, byte axis)
    {
        return dataSource.isCellEditable(rowNodes[y], columnIndexes[x]);
    }
    public Color getHightLightColor()
    {
        return dataSource.getHighlightColor();
    }
    @Override
    public boolean isRollOver(int x, int y, byte axis)
    {
        return (x == rollOverRow) && (y == rollOverColumn);
    }
    @Override
    public Color getRollOverColor()
    {
        return Color.ORANGE;
    }
    @Override
    public void setRollOver(int x, int y, byte axis)
    {
        // Fires event 6 only when the roll-over cell actually moves, so repeated mouse moves over
        // one cell send no extra events.
        if (x != rollOverRow || y != rollOverColumn) {
            rollOverRow = x;
            rollOverColumn = y;
            fireChartModelChange(new LNChartModelEvent((byte) 6));
        }
    }
    @Override
    public void clearRollOver()
    {
        if (rollOverColumn != -1 || rollOverRow != -1) {
            rollOverColumn = -1;
            rollOverRow = -1;
            fireChartModelChange(new LNChartModelEvent((byte) 6));
        }
    }
    @Override
    public void setChartType(byte chartType)
    {
        // Changing type can switch between the pie and non-pie builders, so the data is rebuilt
        // before the change event is fired.
        if (this.chartType != chartType) {
            this.chartType = chartType;
            reset();
            fireChartModelChange(new LNChartModelEvent((byte) 3));
        }
    }
    @Override
    public boolean isShowLegend()
    {
        // For example, showLegend true with a single charted row returns false.
        return showLegend && !singleRowSelected;
    }
    public void setShowLegend(boolean showLegend)
    {
        if (showLegend != this.showLegend) {
            this.showLegend = showLegend;
            reset();
            fireChartModelChange(new LNChartModelEvent((byte) 3));
        }
    }
    public void setUsePerspective(boolean usePerspective)
    {
        if (usePerspective != this.usePerspective) {
            this.usePerspective = usePerspective;
            reset();
            fireChartModelChange(new LNChartModelEvent((byte) 3));
        }
    }
    @Override
    public boolean isUsePerspective()
    {
        return usePerspective;
    }
    @Override
    public boolean isShowTooltip()
    {
        return true;
    }
    @Override
    public boolean isHighlighted(int x, int y, byte axis)
    {
        // The pie type and x == -1 are rejected before x is used as an array index.
        return (chartType != 7 && x != -1 && dataSource.isHighlighted(rowNodes[y], columnIndexes[x]));
    }
    public void setNewFocus(int x, int y, byte axis)
    {
        // Focus is forwarded only for a real cell; -1 in either coordinate is ignored.
        if (x != -1 && y != -1) {
            dataSource.setNewFocus(rowNodes[y], columnIndexes[x]);
        }
    }
    public boolean drawVerticalLineAfter(int y)
    {
        return dataSource.drawVerticalLineAfter(columnIndexes[y]);
    }
    /**
     * Rebuilds the whole chart state from the data source: clears series and categories, picks a
     * builder, then updates the unit text and fires event 1.
     */
    public void reset()
    {
        // The first reset can run before the listener's deferred task has created a cache, and
        // every builder reads through it.
        if (dataItemCache == null) {
            createDataItemCache();
        }

        singleRowSelected = false;
        columns.clear();
        rowLabels.clear();
        // Priority: invalid view first; then a comparison (more than one compare column), where
        // the pie type is refused; then the pie or row chart.
        if (invalidView) {
            texts.put("KEY_error", UIText.DE("Keine Daten selektiert."));
            valid = false;
        } else if (dataSource.getCompareColumnCount() > 1) {
            if (chartType == 7) {
                showPieComparisonError();
            } else {
                buildCompareChart();
            }
        } else {
            if (chartType == 7) {
                buildPieChart();
            } else {
                buildRowChart();
            }
        }
        // Runs after every branch, even a failed one, and uses the row nodes from the most recent
        // build that assigned them.
        texts.put("KEY_yLeft", dataSource.getUnitUIText(rowNodes));
        fireChartModelChange(new LNChartModelEvent((byte) 1));
    }

    public LNCellBackground getBackground(int y)
    {
        return dataSource.getBackground(columnIndexes[y]);
    }

    public UserActionList getUserActionList(int x, int y, byte axis)
    {
        return dataSource.getUserActionList(rowNodes[y], columnIndexes[x]);
    }
    public void setInvalidView(boolean invalidView)
    {
        // A repeated value does nothing, which avoids a needless rebuild.
        if (this.invalidView == invalidView) {
            return;
        }
        this.invalidView = invalidView;
        reset();
    }

    public void closeChart()
    {
        fireChartModelChange(new LNChartModelEvent((byte) 7));
    }

    /**
     * Turns data source events into rebuilds or lighter events; it is registered in activate and
     * removed in deactivate.
     */
    private class ModelDataSourceListener implements FinancialChartModelDataSource.Listener
    {
        /**
         * The selection seen at the last rebuild or focus event; it tells a change of selected
         * rows apart from a change of focused cell only.
         */
        private LNTreeTableSelection lastSelection;

        public void modelChanged()
        {
            // The rebuild is posted to the Swing event thread, and the cache is replaced before
            // reset so that stale values are not reused.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    /* recreate the data item cache, then rebuild the chart. */
                    createDataItemCache();
                    reset();
                }
            });
        }

        public void selectionChanged()
        {
            // Rebuilds when there is no earlier selection, when the chart is a pie, or when the
            // selected rows differ; the pie chart always rebuilds because its data depends on the
            // focused cell's column.
            if (lastSelection == null || getChartType() == 7
                    || !Util.equals(dataSource.getSelection().getSelectedNodes(), lastSelection.getSelectedNodes())) {
                lastSelection = dataSource.getSelection();
                reset();
            } else if (!Util.equals(lastSelection.getFocusedCell(), dataSource.getSelection().getFocusedCell())) {
                lastSelection = dataSource.getSelection();
                fireChartModelChange(new LNChartModelEvent((byte) 6));
            }
        }

        public void focusChanged()
        {
            fireChartModelChange(new LNChartModelEvent((byte) 6));
        }
    }


    /**
     * A pie chart cannot show a comparison, so only the error text and invalid state are set, and
     * no series are built.
     */
    private void showPieComparisonError()
    {
        texts.put("KEY_error", UITextBlock.DE(
                "Die Diagrammart 'Kreis-Diagramm' ist bei einem Vergleich nicht verfügbar.\n" +
                        "Bitte deaktivieren Sie den Vergleich oder wählen eine andere Diagrammart."));valid = false;
    }

    /**
     * Builds one category (an empty row label) with one single-value series per distinct visible
     * selected row, taking its value from the focused cell's column. Example: rows A, B, A
     * selected with column 4 focused gives series A and B, each holding its column-4 value at
     * position 0, and columnIndexes [4].
     */
    private void buildPieChart()
    {
        final LNTreeTableSelection selection = dataSource.getSelection();
        // The focused cell decides which column is charted, so it must exist and lie inside the
        // displayed visible range.
        if (selection == null || selection.getFocusedCell() == null || !isColumnDisplayed(selection.getFocusedCell().getColumn())) {
            texts.put("KEY_error", UIText.DE(
                    "Bitte selektierten Sie eine oder mehrere Wertezellen f\u00fcr " +
                            "die Darstellung eines Kreis-Diagramms."));
            valid = false;
            return;
        }
        final int col = dataSource.getSelection().getFocusedCell().getColumn();

        // filter out invalid rows
        Object[] valueRows = dataSource.getSelection().getSelectedNodes();
        final List<Object> tmp = new ArrayList<Object>(valueRows.length);
        for (Object valueRow : valueRows) {
            if (dataSource.isRowVisible(valueRow)) {
                tmp.add(valueRow);
            }
        }
        valueRows = tmp.toArray(new Object[tmp.size()]);

        if (valueRows.length == 0) {
            texts.put("KEY_error", UITextBlock.DE(
                    "Es sind keine Zeilen selektiert die angezeigt werden können.\n" +
                            "Bitte selektieren Sie eine oder mehrere Wertezeilen."));
            valid = false;
            return;
        }

        // create a dummy row label
        rowLabels.add("");
        texts.put("KEY_title", Text.NIL);

        // A single category, so only one source column needs mapping.
        columnIndexes = new int[1];
        columnIndexes[0] = col;
        rowNodes = new Object[valueRows.length];
        // create a new column
        final Set<Object> processedRows = new HashSet<Object>();
        // The set compares rows with equals, so a row selected twice yields one series.
        for (Object valueRow : valueRows) {
            if (!processedRows.contains(valueRow)) {  // avoid duplicated rows
                processedRows.add(valueRow);
                final Column column = new Column(1);
                column.setLabel(dataSource.getRowLabel(valueRow));
                Object v = dataItemCache.getCachedDataItem(valueRow, col);
                if (v instanceof Number) {
                    Number n = (Number) v;
                    // Long.MAX_VALUE and Long.MIN_VALUE are replaced by an UnlimitedNumber, so the
                    // chart shows the unlimited sign instead of a huge number; a non-numeric item
                    // leaves the series empty.
                    if (n.longValue() == Long.MAX_VALUE || n.longValue() == Long.MIN_VALUE) {
                        // create a special number to indicate unlimited value
                        n = new UnlimitedNumber(n.longValue() == Long.MAX_VALUE);
                    }
                    column.setValue(0, n);
                    columnIndexes[0] = col;
                }
                columns.add(column);
                // rowNodes is sized for every visible selected row, duplicates included, so
                // skipped duplicates leave null slots at its end.
                rowNodes[columns.indexOf(column)] = valueRow;
            }
        }
        valid = true;
    }

    /**
     * Charts one focused row with one series per compare slot. Displayed columns are dealt out in
     * turn: with two compare columns and displayed columns 0 to 3, columns 0 and 2 go to series 0,
     * columns 1 and 3 go to series 1, and columns 0 and 1 form category 0 while 2 and 3 form
     * category 1.
     */
    private void buildCompareChart()
    {
        final LNTreeTableSelection selection = dataSource.getSelection();
        if (selection != null && selection.getFocusedCell() != null) {
            final Object selectedRow = selection.getFocusedCell().getNode();
            texts.put("KEY_title", TextBlock.safeValueOf(selectedRow.toString()));
            final int first = dataSource.getFirstColumn();
            final int last = dataSource.getLastColumn();
            final int colCount = dataSource.getCompareColumnCount();
            // Every series belongs to the same focused row, so edits and highlights for any y
            // reach that row.
            rowNodes = new Object[colCount];
            Arrays.fill(rowNodes, selectedRow);
            final Column[] newColumns = new Column[colCount];
            for (int i = 0; i < newColumns.length; i++) {
                newColumns[i] = new Column(last - first + 1);
            }
            // Sized for the full column range, although only the first idx / colCount entries
            // receive a category.
            columnIndexes = new int[last - first + 1];

            int idx = 0;
            for (int col = first; col <= last; col++) {
                if (isColumnDisplayed(col)) {
                    // x is the category index: each run of colCount displayed columns shares one
                    // category.
                    final int x = idx / colCount;

                    final Column column = newColumns[idx % colCount];
                    Object value = dataItemCache.getCachedDataItem(selectedRow, col);
                    // Only columns for which isFirstValueColumn is false are written into the
                    // category's mapping.
                    if (!dataSource.isFirstValueColumn(col)) {
                        columnIndexes[x] = col;
                    }
                    if (value instanceof Number) {
                        column.setValue(x, ((Number) value));
                    }
                    // The label of the first column that reaches a category names that category.
                    if (rowLabels.size() <= x) {
                        rowLabels.add(dataSource.getColumnLabel(col));
                    }
                    // The label is reset for each column dealt to this series, so the last column
                    // dealt to it sets the final label.
                    column.setLabel(dataSource.getMasterCompareColumnLabel(col));
                    idx++;
                }
            }
            // idx counts displayed columns; when it is zero, no series are added and the chart is
            // marked invalid.
            if (idx == 0) {
                texts.put(
                        "KEY_error",
                        UITextBlock.DE("Es werden keine gültigen Datenspalten angezeigt." +
                                "\nBitte konfigurieren Sie den Vergleich so, dass die 1.Spalte, die 2. Spalte oder beide Spalten angezeigt werden."));
                valid = false;
            } else {
                columns.addAll(Arrays.asList(newColumns));
                valid = true;
            }
        } else {
            texts.put("KEY_error", UIText.DE("Keine Daten selektiert."));
            valid = false;
        }
    }

    /**
     * Builds one category per displayed column and one series per distinct visible selected row.
     * Example: first 2, last 5, with column 3 hidden, gives categories for columns 2, 4 and 5, and
     * columnIndexes [2, 4, 5].
     */
    private void buildRowChart()
    {
        final LNTreeTableSelection selection = dataSource.getSelection();
        if (selection == null) {
            texts.put("KEY_error", UIText.DE("Keine Daten selektiert."));
            valid = false;
            return;
        }

        final Object[] selectedRows = selection.getSelectedNodes();
        if (selectedRows == null || selectedRows.length == 0) {
            texts.put("KEY_error", UIText.DE("Keine Daten selektiert."));
            valid = false;
            return;
        }
        final int first = dataSource.getFirstColumn();
        final int last = dataSource.getLastColumn();
        // Categories are labelled before the rows are filtered, so rowLabels holds entries even
        // when this method then fails.
        for (int col = first; col <= last; col++) {
            if (isColumnDisplayed(col)) {
                rowLabels.add(dataSource.getColumnLabel(col));
            }
        }
        // Filter out rows that are not visible.
        final List<Object> tmp = new ArrayList<Object>(selectedRows.length);
        for (Object currentRow : selectedRows) {
            if (dataSource.isRowVisible(currentRow)) {
                tmp.add(currentRow);
            }
        }
        final Object[] valueRows = tmp.toArray(new Object[tmp.size()]);

        if (valueRows.length == 0) {
            texts.put("KEY_error", UITextBlock.DE(
                    "Es sind keine Zeilen selektiert die angezeigt werden können.\n" +
                            "Bitte selektieren Sie eine oder mehrere Wertezeilen."));
            valid = false;
            return;
        }

        // One entry per category, filled in the same order as the row labels above.
        columnIndexes = new int[rowLabels.size()];
        rowNodes = new Object[valueRows.length];

        // create a new column
        final Set<Object> processedRows = new HashSet<Object>();
        for (Object valueRow : valueRows) {
            if (!processedRows.contains(valueRow)) {  // avoid duplicated rows
                processedRows.add(valueRow);
                // Capacity covers the full column range, but only positions 0 to rowLabels.size()
                // - 1 are filled, in step with the category indexes.
                final Column column = new Column(last - first + 1);
                column.setLabel(dataSource.getRowLabel(valueRow));
                int idx = 0;
                for (int col = first; col <= last; col++) {
                    if (isColumnDisplayed(col)) {
                        Object v = dataItemCache.getCachedDataItem(valueRow, col);
                        if (v instanceof Number) {
                            Number n = (Number) v;
                            if (n.longValue() == Long.MAX_VALUE || n.longValue() == Long.MIN_VALUE) {
                                // create a special number to indicate unlimited value
                                n = new UnlimitedNumber(n.longValue() == Long.MAX_VALUE);
                            }
                            column.setValue(idx, n);
                        }
                        // idx advances for every displayed column, even one without a numeric
                        // value, so positions stay aligned with rowLabels.
                        columnIndexes[idx++] = col;
                    }
                }
                columns.add(column);
                rowNodes[columns.indexOf(column)] = valueRow;
            }
        }
        // create the chart title text
        if (processedRows.size() == 1) {
            // Only one distinct row was charted; the first visible row is that row, and its label
            // becomes the title.
            final Object label = dataSource.getRowLabel(valueRows[0]);
            texts.put("KEY_title", (label != null) ? TextBlock.safeValueOf(label.toString()) : Text.NIL);
            singleRowSelected = true;
        } else {
            texts.put("KEY_title", Text.NIL);
        }
        valid = true;
    }

    /**
     * Checks the range again as well as visibility, so a column passed in from a selection outside
     * first to last counts as not displayed.
     */
    private boolean isColumnDisplayed(int col)
    {
        return col >= dataSource.getFirstColumn() && col <= dataSource.getLastColumn() && dataSource.isColumnVisible(col);
    }

    private static class UnlimitedNumber extends FormattedNumber
    {
        private final boolean unlimited;
        private UnlimitedNumber(boolean unlimited)
        {
            super(0L, 0, true);
            this.unlimited = unlimited;
        }
        @Override
        @NotNull
        public Data toData()
        {
            // The flag chooses the positive sign for Long.MAX_VALUE sources and the negative sign
            // for Long.MIN_VALUE sources.
            return unlimited ? (Data) POSITIVE_UNLIMITED_SIGN : (Data) NEGATIVE_UNLIMITED_SIGN;
        }
        @Override
        public String toString()
        {
            return DisplayDataFormatContextManager.toDisplayString(toData());
        }
    }

    /** Creates a new DataItem cache based on current data source. */
    private void createDataItemCache()
    {
        this.dataItemCache = new DataItemCache(dataSource);
    }

    /**
     * Caches data items per row object (so it relies on the row's equals and hashCode), filling a
     * row's displayed columns on first access.
     */
    private class DataItemCache
    {

        private final FinancialChartModelDataSource dataSource;

        /**
         * Row to (column to data item); a column missing from a row's map is fetched from the data
         * source on demand.
         */
        private final Map<Object, Map<Integer, Object>> cachedItems;

        private DataItemCache(FinancialChartModelDataSource dataSource)
        {
            this.dataSource = dataSource;
            this.cachedItems = new HashMap<Object, Map<Integer, Object>>();
        }

        /**
         * Fetches every displayed column of the row at once, so later calls for that row are map
         * lookups.
         */
        private void cacheRow(Object row)
        {
            int startColumn = dataSource.getFirstColumn();
            int endColumn = dataSource.getLastColumn();

            Map<Integer, Object> valuesForRow = new HashMap<Integer, Object>();
            for (int col = startColumn; col <= endColumn; col++) {
                if (isColumnDisplayed(col)) {
                    Object item = dataSource.getDataItem(row, col);
                    // Unlimited values are never stored, so each request for one reads the data
                    // source again.
                    if (!isUnlimitedValue(item)) {
                        valuesForRow.put(col, item);
                    }
                }
            }
            cachedItems.put(row, valuesForRow);
        }

        private boolean isUnlimitedValue(Object item)
        {
            return item instanceof FormattedNumber
                    && (((FormattedNumber) item).longValue() == Long.MAX_VALUE // +infinite
                    || ((FormattedNumber) item).longValue() == Long.MIN_VALUE); // -infinite
        }

        /**
         * Returns the cached item, or fetches it and caches it unless it is unlimited; a stored
         * null is returned as null without a second fetch.
         */
        private Object getCachedDataItem(Object row, int col)
        {
            Map<Integer, Object> rowItems = cachedItems.get(row);
            if (rowItems == null) {
                cacheRow(row);
                rowItems = cachedItems.get(row);
            }
            // Covers columns skipped by cacheRow, such as hidden or unlimited ones, or columns
            // that became displayed after the row was cached.
            if (!rowItems.containsKey(col)) {
                Object dataItem = dataSource.getDataItem(row, col);
                if (!isUnlimitedValue(dataItem)) {
                    rowItems.put(col, dataItem);
                }
                return dataItem;
            } else {
                return rowItems.get(col);
            }
        }
    }
}
