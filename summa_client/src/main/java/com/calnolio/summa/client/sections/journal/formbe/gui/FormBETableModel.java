/*
 * Adapts a Form to the table widget by keeping arrays of its visible row-label columns, visible
 * main columns and rows, which rebuild fills from the form each time bind runs or the structure
 * changes. Negative row indices address the single column-label row. Negative column indices
 * address row-label columns, counted back from the last one. Cells are found by pairing a Row with
 * a Column, and each cell's metadata reads, writes, types and describes its value through the
 * shared value context. Form, edit-mode and value-manager events reach the table through one
 * ModelListener, which can collect them while setDataItems runs. Column widths are delegated to
 * the form's width controller.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.AbstractLNTableModelAndFormatModel;
import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.DataItem;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellRange;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.table.LNTableContext;
import com.calnolio.lisa.widgets.table.LNTableControlModel;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableUserInteractionEvent;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.CellMetaData;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.ColumnWidthController;
import com.calnolio.summa.client.sections.journal.formbe.Form;
import com.calnolio.summa.client.sections.journal.formbe.FormChangeListener;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.Row;
import com.calnolio.summa.client.sections.journal.formbe.TooltipCellMetaData;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.gui.assistent.SeasonalAssistentTableModel;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.SeasonalAssistentCellMetaData;
import com.calnolio.summa.client.sections.journal.formbe.useractions.FormUserActions;
import com.calnolio.summa.client.serveraccess.ValueManager;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the table model for the FormBE.
 */
public class FormBETableModel extends AbstractLNTableModelAndFormatModel implements LNTableControlModel, SeasonalAssistentTableModel {
    /**
     * Passed to the cell formatter and to the change-value dialog action created for editor cells.
     */
    private DetailPanelContext detailPanelContext;
    /**
     * The form, view context and width controller are set by bind, and most delegating methods
     * need bind to have run first.
     */
    private Form form;
    private FormViewContext formViewContext;
    private ColumnWidthController columnWidthController;

    /**
     * A single listener instance, so bind can remove exactly the object it added earlier before
     * attaching to a new form.
     */
    private ModelListener listener = new ModelListener();
    /**
     * Recreated on every bind and passed to cell metadata, the formatter, the view context and
     * target areas.
     */
    private FormClientValueContext valueContext;
    private FormCellFormatter cellFormatProvider;

    /**
     * Empty arrays keep all counts at 0 until the first rebuild replaces them.
     */
    private Row[] rows = new Row[0];
    private Column[] rowLabelColumns = new Column[0];
    private Column[] columns = new Column[0];

    /**
     * The formatter is created once here and attached to the current form and view context by
     * every bind.
     */
    FormBETableModel(DetailPanelContext detailPanelContext) {
        this.detailPanelContext = detailPanelContext;
        cellFormatProvider = new FormCellFormatter(detailPanelContext);
    }

    @Override
    public int getColumnLabelRowCount() {
        // Only one header row exists, so row -1 is the only label row the table asks for.
        return 1;
    }

    @Override
    public int getRowLabelColumnCount() {
        // Counts only the label columns that rebuild kept as shown, which can be fewer than the
        // form's label column count.
        return rowLabelColumns.length;
    }

    @Override
    public int getRowCount() {
        return rows.length;
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public Object getColumnLabel(int row, int column) {
        // Column and row labels use the same lookup, because getDataItem already handles a
        // negative row and columnAt handles a negative column.
        return getDataItem(row, column);
    }

    @Override
    public Object getRowLabel(int row, int column) {
        return getDataItem(row, column);
    }

    @Override
    public Object getDataItem(int row, int column) {
        // With two visible label columns, a header request for column -1 reads the label of
        // rowLabelColumns[1] and one for column 0 reads the label of columns[0].
        if (row < 0) {
            return columnAt(column).getColumnLabel();
        }
        else {
            Cell cell = cellAt(row, column);
            if (cell != null && cell.getMetaData() != null) {
                // Cells without metadata, and positions with no cell, show as null.
                return cell.getMetaData().getValue(cell, valueContext);
            }
            else {
                return null;
            }
        }
    }

	@Override
	public void setDataItems(DataItem[] items) {
        try {
            // Schedule mode collects the form events fired while many items are set, so the batch
            // ends in at most one rebuild or one reset instead of one per item.
            listener.activateScheduleMode();
            super.setDataItems(items);
        } finally {
            // Runs in finally so schedule mode is left even if setting fails; otherwise later
            // events would only be marked pending and never reach the table.
            listener.executeScheduledEvents();
        }
	}

    /**
     * Returns false for the header row (cellAt gives null there), for missing cells and for cells
     * without metadata; otherwise the metadata decides whether the value was accepted.
     */
    public boolean setDataItem(int row, int column, Object value) {
        Cell cell = cellAt(row, column);
        if (cell == null) {
            return false;
        }
        else {
            return cell.getMetaData() != null && cell.getMetaData().setValue(cell, valueContext, value);
        }
    }
    
    @Override
    public void getSpanning(int row, int column, Dimension dimension) {
        if (row < 0) {
            // A column label can span several columns horizontally, while every body cell is 1 by
            // 1.
            dimension.setSize(columnAt(column).getColumnLabelSpanning(), 1);
        }
        else {
            dimension.setSize(1, 1);
        }
    }

    @Override
    public LNTableCellType getCellType(int row, int column) {
        // The header row and positions without a cell or metadata have no cell type.
        Cell cell = cellAt(row, column);
        if (cell == null) {
            return null;
        }
        CellMetaData metaData = cell.getMetaData();
        if (metaData == null) {
            return null;
        }
        else {
            return metaData.getCellType(cell);
        }
    }

    @Override
    public String getCellComment(int row, int column, boolean hover) {
        Cell cell = cellAt(row, column);
        // Only TooltipCellMetaData supplies comments, and the result is the same whether or not
        // the request comes from hovering.
        if (cell != null && cell.getMetaData() instanceof TooltipCellMetaData) {
            return ((TooltipCellMetaData)cell.getMetaData()).getTooltip(cell);
        }
        else {
            return null;
        }
    }
    
    public UserActionList getUserActionList(LNTableContext context) {
        // Before bind there is no view context, so the empty action list is returned instead of
        // null.
        if (formViewContext != null) {
            return formViewContext.getUserActionList(context, valueContext);
        }
        else {
            return UserActionList.EMPTY_USER_ACTION_LIST;
        }
    }

    public boolean isSingleClickInteractable(int row, int column) {
        return formViewContext != null && formViewContext.isSingleClickInteractable(row, column, valueContext);
    }

    public void userInteracted(LNTableUserInteractionEvent event) {
        if (formViewContext != null) {
            formViewContext.userInteracted(event, valueContext);
        }
    }

    @Override
    public TargetArea[] getTargetAreas(Periodicity periodicity, LNTableSelection selection) {
        // if non-editable, deliver NULL as target areas
        if (!formViewContext.isEditMode()) {
            return null;
        }
    
        List list = new ArrayList();
        Cell cell;
        
        // Each range is walked column by column and, inside that, row by row, with both ends
        // inclusive; a range from (0,1) to (1,2) visits (0,1), (1,1), (0,2), (1,2). A cell lying
        // in two ranges is added once per range.
        for (int i = 0; i < selection.getRangeCount(); i++) {
            LNTableCellRange range = selection.getRangeAt(i);
            
            for (int col = range.getFirstPosition().getColumn(); col <= range.getLastPosition().getColumn(); col++){
                for (int row = range.getFirstPosition().getRow(); row <= range.getLastPosition().getRow(); row++){
                    cell = cellAt(row, col);
                    // Only cells whose metadata belongs to the seasonal assistant and accepts this
                    // periodicity become targets, and header-row positions are skipped because
                    // cellAt returns null for them.
                    if (cell != null && cell.getMetaData() instanceof SeasonalAssistentCellMetaData) {
                        SeasonalAssistentCellMetaData metaData = (SeasonalAssistentCellMetaData)cell.getMetaData();
                        if (metaData.isTargetArea(cell, periodicity)) {
                            list.add(new TargetAreaImpl(cell, valueContext));
                        }
                    }
                }
            }
        }
        
        // In edit mode a selection without target cells gives an empty array; null is returned
        // only outside edit mode.
        return (TargetArea[])list.toArray(new TargetArea[list.size()]);
    }
    
    @Override
    public LNCellFormat getCellFormat(int row, int column, boolean selected) {
        // The Column is resolved first so the header branch can format it directly.
        Column columnObject = columnAt(column);
        if (row < 0) {
            return cellFormatProvider.createColumnFormat(columnObject);
        }
        else {
            // Body positions pass their cell to the formatter, which receives null where no cell
            // exists.
            return cellFormatProvider.getCellFormat(cellAt(row, column));
        }
    }

    @Override
    public double getColumnAdjustingWeight(int column) {
        return columnWidthController.getColumnAdjustingWeight(columnAt(column));
    }

    @Override
    public int getColumnWidth(int column, UIScaleContext context) {
        // The controller keeps unscaled widths, and each read scales them for the current UI
        // context.
        return context.scaleValue(columnWidthController.getColumnWidth(columnAt(column)));
    }

    @Override
    public void setColumnAdjustingWidth(int column, double weight) {
        // The table is notified only when the controller reports that the weight actually changed.
        if (columnWidthController.setColumnAdjustingWidth(columnAt(column), weight)) {
            fireTableColumnWidthChanged();
        }
    }

    @Override
    public void setColumnWidth(int column, int width) {
        if (columnWidthController.setColumnWidth(columnAt(column), width)) {
            fireTableColumnWidthChanged();
        }
    }

    @Override
    public void setColumnWidth(ColumnWidthContainer[] containers) {
        boolean changed = false;
        for (ColumnWidthContainer container : containers) {
            // The controller call comes before the || so every container is applied even after an
            // earlier change was seen; the whole batch then fires at most one event.
            changed = columnWidthController.setColumnWidth(columnAt(container.getColumn()), container.getWidth()) || changed;
        }
        if (changed) {
            fireTableColumnWidthChanged();
        }
    }

    void bind(@NotNull Form form, FormViewContext formViewContext) {
        // On rebinding, the listener is removed from the previous form and view context so they no
        // longer drive this model; the first bind skips this because form is still null.
        if (this.form != null) {
            this.form.removeFormChangeListener(listener);
            this.formViewContext.getPropertyChangeFacade().removePropertyChangeListener("isEditMode", listener);
        }
        this.form = form;
        this.formViewContext = formViewContext;
        columnWidthController = form.getColumnWidthController();
        // Each bind gets a new value context that combines the new view context with the global
        // ValueManager.
        valueContext = new FormClientValueContext(formViewContext, ValueManager.getInstance());
        this.form.addFormChangeListener(listener);
        this.formViewContext.getPropertyChangeFacade().addPropertyChangeListener("isEditMode", listener);
        // The formatter is attached and given the value context before rebuild, because rebuild
        // fires a reset that makes the table ask for formats right away.
        cellFormatProvider.attach(formViewContext, form);
        cellFormatProvider.setValueContext(valueContext);
        rebuild();
    }

    void registerValueListener() {
        // Value listening is not part of bind, so callers pair register and unregister themselves;
        // while registered, any value change refreshes the view context.
        ValueManager.getInstance().addValueListener(listener);
    }

    void unregisterValueListener() {
        ValueManager.getInstance().removeValueListener(listener);
    }

    /**
     * Returns true if the associated row is row for display of a chart.
     * @param row the row index
     * @return true if the row is a chart row
     */
    boolean isChartRowAt(int row) {
        // Row indices here match the rows array; the header row (negative) is never a chart row.
        return row >= 0 && rows[row].isChartRow();
    }

    /**
     * Returns true if the associated column is column for display of a chart.
     * @param column the column index
     * @return true if the column is a chart column
     */
    boolean isChartColumnAt(int column) {
        return column >= 0 && columns[column].isChartColumn();
    }

    /**
     * True only when the cell's editor is a ValueEditor; the header row, missing cells and cells
     * without metadata give false.
     */
    boolean isEditorCell(int row, int column) {
        Cell cell = cellAt(row, column);
        if (cell != null && cell.getMetaData() != null) {
            // seek if the editor is an instance of ValueEditor (creates change value dialog)
            return cell.getMetaData().getEditor(cell) instanceof ValueEditor;
        }
        return false;
    }

    /**
     * Creates the UserActionList according to the selected cell and form configuration.
     * @param row the row of the selected cell, with 0 referencing the first main row (i.e. first non-label row)
     * @param column the column of the selected cell, with -1 referencing last label column and 0 referencing first main column
     * @return the UserActionList or null if no user action list exists for the context
     */
    UserActionList createUserActions(int row, int column) {
        // Change-value actions exist only in edit mode and only for ValueEditor cells, so null is
        // returned for every other combination.
        if (formViewContext.isEditMode() && isEditorCell(row, column)) {
            return createChangeValueActions(row, column);
        }
        return null;
    }

    private Column columnAt(int column) {
        if (column < 0) {
            // Negative indices count back from the end: with three visible label columns, -1 maps
            // to index 2 and -3 to index 0.
            return rowLabelColumns[rowLabelColumns.length + column];
        }
        else {
            return columns[column];
        }
    }

    private Cell cellAt(int row, int column) {
        if (row < 0) {
            return null;
        }
        else {
            Column columnObject = columnAt(column);
            // The row supplies the cell for the resolved Column object, and callers treat a null
            // result as no cell.
            return rows[row].getCell(columnObject);
        }
    }

    private void rebuild() {
        // The form addresses label columns with negative indices from -count to -1, and hidden
        // ones are dropped. So if form column -2 is hidden and -1 shown, the table has one label
        // column, and its column -1 is the form's column -1.
        int labelColumnCount = form.getRowLabelColumnCount();
        List list = new ArrayList(labelColumnCount);
        for (int i = -labelColumnCount; i < 0; i++) {
            Column column = form.getColumn(i);
            if (column.showColumn()) {
                list.add(column);
            }
        }
        rowLabelColumns = (Column[])list.toArray(new Column[list.size()]);

        // Hidden main columns are dropped the same way, so table column 1 can be form column 2
        // when form column 1 is hidden.
        int columnCount = form.getColumnCount();
        list = new ArrayList(columnCount);
        for (int i = 0; i < columnCount; i++) {
            Column column = form.getColumn(i);
            if (column.showColumn()) {
                list.add(column);
            }
        }
        columns = (Column[])list.toArray(new Column[list.size()]);

        // All rows are copied without filtering, so table row indices equal form row indices.
        rows = new Row[form.getRowCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = form.getRow(i);
        }

        // The arrays are replaced before the reset so the table reads consistent counts
        // afterwards.
        fireTableTotalReset();
    }

    private UserActionList createChangeValueActions(int row, int column) {
        UserActionList userActions = new UserActionList();
        userActions.add(new FormUserActions.ShowChangeValueDialogUserAction(detailPanelContext, row, column, this));
        return userActions;
    }

    /**
     * Receives form changes, edit-mode changes and value changes for the model; in schedule mode
     * it records form changes instead of firing them.
     */
    private class ModelListener implements FormChangeListener, PropertyChangeListener, ValueManager.Listener {

        /**
         * Cleared outside setDataItems, so events are then handled as soon as they arrive.
         */
        private boolean scheduled = false;
        private boolean dataChangePending;
        private boolean structureChangePending;

        @Override
        public void formDataChanged() {
            if (scheduled) {
                dataChangePending = true;
            }
            else {
                // Outside schedule mode a data change resets the table at once, without rebuilding
                // the arrays.
                fireTableTotalReset((byte) 2);
            }
        }

        @Override
        public void formButtonBarChanged() {
        }

        @Override
        public void formStructureChanged() {
            if (scheduled) {
                structureChangePending = true;
            }
            else {
                // A structure change rebuilds the arrays, because rows or shown columns may have
                // changed.
                rebuild();
            }
        }

        @Override
        public void formPanelChanged() {
        }
        
        /**
         * The pending flags are cleared so that only events from this batch are acted on.
         */
        public void activateScheduleMode() {
            scheduled = true;
            dataChangePending = false;
            structureChangePending = false;
        }
        
        public void executeScheduledEvents() {
            scheduled = false;
            // A pending structure change takes priority because rebuild already ends with a full
            // reset, which also covers pending data changes.
            if (structureChangePending) {
                rebuild();
            }
            else if (dataChangePending) {
                fireTableTotalReset();
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // The listener is registered only for this property name, and this check keeps other
            // events from causing a reset.
            if (event.getPropertyName().equals("isEditMode")) {
                fireTableTotalReset((byte) 2);
            }
        }

        @Override
        public void valuesChanged(int valuesPackageId, int valuesChangedByPackageId) {
            // The package ids are not used; every value change refreshes the whole view context.
            formViewContext.refresh();
        }
    }
    
    
    /**
     * Holds the cell and the value context from the time getTargetAreas collected it, and writes
     * the assistant's values back through that cell's metadata.
     */
    private static class TargetAreaImpl implements TargetArea {
        private Cell cell;
        private FormValueContext valueContext;
    
        public TargetAreaImpl(Cell cell, FormValueContext valueContext){
            this.cell = cell;
            this.valueContext = valueContext;
        }
    
        /**
         * The cast relies on getTargetAreas creating this class only for cells whose metadata is
         * SeasonalAssistentCellMetaData.
         */
        @Override
        public void setValues(Periodicity periodicity, double[] values) {
            ((SeasonalAssistentCellMetaData)cell.getMetaData()).setValues(cell, periodicity, valueContext, values);
        }
    }
}
