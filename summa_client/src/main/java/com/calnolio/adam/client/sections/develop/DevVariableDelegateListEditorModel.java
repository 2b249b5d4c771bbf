/*
 * Table model for editing a list of DevVariableDelegate rows, with one row per element of
 * getList() and each column's behaviour held in a ColumnDefinition at the matching index. The
 * first column shows the variable name and cannot be edited. The second column edits the delegate
 * through a selection list of the FilterVariable values that belong to the filter type stored in
 * the section under "devBackLogFilter". Each edit fires a model change, and that pushes the whole
 * list back into the section under "devVariableDelegatesList".
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.adam.shared.develop.DevVariableDelegate;
import com.calnolio.adam.shared.develop.FilterType;
import com.calnolio.adam.shared.develop.FilterVariable;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;

/**
 * A list editor model that allows setting the delegates of a collection of {@link FilterVariable}.
 */
public class DevVariableDelegateListEditorModel extends AbstractPanelModelListEditorModel<DevVariableDelegate> {
    
    /**
     * Section model that is shared with the delegate column. Edits are written into it, and the
     * current filter type is read from it.
     */
    private final DPSectionModel section;
    /**
     * The position of a definition in this list is its column index, so the add order in
     * initColumns fixes the column order.
     */
    private final List<ColumnDefinition> columns;
    
    public DevVariableDelegateListEditorModel(DPSectionModel section) {
        super(section, 0, "devVariableDelegatesList");
        // The list has to exist before initColumns runs, because initColumns fills it.
        columns = new ArrayList<ColumnDefinition>();
        this.section = section;
        initColumns();
    }

    @Override
    public void insertRow(int i, Object o) {}
    
    @Override
    public Object getValue(int rowIndex, int columnIndex) {
        // Looks up the row element by rowIndex and asks the column definition for its value, so
        // every cell read goes through ColumnDefinition.
        return columns.get(columnIndex).getValue(getList().get(rowIndex));
    }

    @Override
    public void setValue(int rowIndex, int columnIndex, Object value) {
        // The column writes the value into the element itself, and fireModelChanged then publishes
        // the changed list to the section.
        columns.get(columnIndex).setValue(getList().get(rowIndex), value);
        fireModelChanged();
    }

    @Override
    public LNCellFormat getCellFormat(int rowIndex, int columnIndex) {
        // The format can depend on the element. The delegate column also installs a freshly built
        // editor here.
        return columns.get(columnIndex).getCellFormat(getList().get(rowIndex));
    }

    @Override
    public LNTableCellType getCellType(int rowIndex, int columnIndex) {
        return columns.get(columnIndex).getCellType();
    }

    @Override
    public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
        return null;
    }
    
    @NotNull
    @Override
    public Data getColumnLabel(int rowIndex, int columnIndex) {
        return columns.get(rowIndex).getColumnLabel();
    }
    
    @Override
    public int getColumnCount() {
        // Always 2 once the constructor has run.
        return columns.size();
    }
    
    @Override
    protected void fireModelChanged() {
        super.fireModelChanged();
        // Runs after the superclass notification and stores the same list instance in the section
        // under the key also given to the superclass constructor, so section listeners see each
        // edit.
        section.set("devVariableDelegatesList", getList());
    }
    
    private void initColumns() {
        // Clearing first means a repeated call replaces the two definitions instead of appending
        // duplicates.
        columns.clear();
        columns.add(new VariableNameColumn());
        columns.add(new DelegateColumn());
    }
    
    /**
     * Contract for one table column: reading and writing a cell value for an element, plus the
     * cell type, format and label.
     */
    private static interface ColumnDefinition {
        /**
         * Returns the cell content value of this column for the given element.
         *
         * @param element
         *     The element
         * @return The cell content value
         */
        Object getValue(DevVariableDelegate element);
        
        /**
         * Sets the given value for the given element.
         *
         * @param element
         *     The element.
         * @param value
         *     The value.
         */
        void setValue(@SuppressWarnings("unused") DevVariableDelegate element, @SuppressWarnings("unused") Object value);
        
        /**
         * @return cell type of this column
         */
        LNTableCellType getCellType();
        
        /**
         * @param element
         *     The element
         * @return Cell format of this cell
         */
        LNCellFormat getCellFormat(DevVariableDelegate element);
        
        @NotNull
        Data getColumnLabel();
    }
    
    /**
     * Read-only column: its setValue ignores input, so edits to the variable name never reach the
     * element.
     */
    private static class VariableNameColumn implements ColumnDefinition {
        
        @Override
        public Object getValue(DevVariableDelegate element) {
            return element.getVariableName();
        }
        
        @Override
        public void setValue(DevVariableDelegate element, Object value) {};
        
        @Override
        public LNTableCellType getCellType() {
            return LNTableCellType.STRING_CELL_TYPE;
        }
        
        @Override
        public LNCellFormat getCellFormat(DevVariableDelegate element) {
            // A fresh clone on each call, so a caller that changes the format does not affect the
            // shared factory constant.
            return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        }
        
        @Override
        public Data getColumnLabel() {
            return (Data) DE("Variable");
        }
    }

    /**
     * Inner, non-static class, because it reads the enclosing section to find the current filter
     * type.
     */
    private class DelegateColumn implements ColumnDefinition {
        
        /**
         * A single format instance reused for every row. getCellFormat swaps its editor on each
         * call, so all rows share the most recently installed editor.
         */
        private final LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        
        @Override
        public Object getValue(DevVariableDelegate element) {
            return element.getDelegate();
        }
        
        @Override
        public void setValue(DevVariableDelegate element, Object value) {
            // The value must be a FilterVariable or null, because any other type fails the cast
            // with a ClassCastException.
            element.setDelegate((FilterVariable) value);
        }
        
        @Override
        public LNTableCellType getCellType() {
            // A new cell type keyed "valueSource" is created on each call.
            return new LNTableCellType("valueSource");
        }
        
        @Override
        public LNCellFormat getCellFormat(DevVariableDelegate element) {
            // The choices are rebuilt from whatever filter type the section holds at this moment,
            // so changing "devBackLogFilter" changes the offered variables on the next format
            // request.
            ListSelectionField variableField =
                    new ListSelectionField(FilterVariable.getVariables((FilterType) section.get("devBackLogFilter")));
            cellFormat.setCellEditor(variableField);
            return cellFormat;
        }
        
        @Override
        public Data getColumnLabel() {
            return (Data) DE("Werteherkunft");
        }
    }
}
