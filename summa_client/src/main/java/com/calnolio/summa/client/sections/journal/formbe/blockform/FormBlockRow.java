package com.calnolio.summa.client.sections.journal.formbe.blockform;

import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.gui.TooltipContext;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * A row of a form block. Column data is read and written by column name together with a value
 * context, and setParameter reports whether the write took effect.
 */
public interface FormBlockRow {

    /**
     * Generic object data retrieval.
     *
     * @param columnName the column that the data is requested for
     * @param valueContext the value context
     */
    public Object getParameter(String columnName, FormValueContext valueContext);

    /**
     * Generic object data setting.
     *
     * @param columnName the column to set
     * @param value the value to set
     * @param valueContext the value context
     *
     * @return true if the value has been set successfully
     */
    public boolean setParameter(String columnName, Object value, FormValueContext valueContext);

    /**
     * The row format, see {@link RowFormat}.
     */
    public RowFormat getRowFormat();

    /**
     * Editor information for a column.
     *
     * @param columnName the column that the editor information is requested for
     */
    public Editor getParameterEditor(String columnName);

    /**
     * The table cell type of this row.
     */
    public LNTableCellType getCellType();

    /**
     * The table cell type of this row for the given column.
     *
     * @param columnName the requested column name for this cell type to use
     */
    public LNTableCellType getCellType(String columnName);

    /**
     * Returns whether this row is a chart row.
     */
    public boolean isChartRow();

    /**
     * Returns a tooltip for this row.
     *
     * @param toolTipContext the tooltip context
     */
    public String getTooltip(TooltipContext toolTipContext);

    /**
     * Sets the tooltip for some key.
     *
     * @param tooltipContext the tooltip context
     * @param tooltip the tooltip to set
     */
    public boolean setTooltip(TooltipContext tooltipContext, String tooltip);

    /**
     * Returns whether setting tooltips is enabled or not.
     *
     * @return whether setting tooltips is enabled or not
     */
    public boolean isTooltipEnabled();

    /**
     * Types that iterate over rows must implement this interface.
     */
    public interface FormBlockRowsIterator {
        /**
         * Return the number of rows.
         */
        public int getRowCount();

        /**
         * Return the row with given index (0-based).
         */
        public FormBlockRow getRow(int rowNum);
    }

    /**
     * Iterate over a collection of FormBlockRows.
     */
    public static class CollectionIterator implements FormBlockRowsIterator {
        /**
         * Holds a private copy, so later changes to the collection passed in are not seen by this
         * iterator.
         */
        private List<FormBlockRow> rows;

        /**
         * Rows are indexed in the iteration order of the given collection. A null collection makes
         * the Vector constructor throw a NullPointerException.
         */
        public CollectionIterator(Collection<? extends FormBlockRow> rows) {
            this.rows = new Vector<FormBlockRow>(rows);
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public FormBlockRow getRow(int rowNum) {
            // An index outside 0 to getRowCount() - 1 makes Vector.get throw
            // ArrayIndexOutOfBoundsException.
            return rows.get(rowNum);
        }
    }
}
