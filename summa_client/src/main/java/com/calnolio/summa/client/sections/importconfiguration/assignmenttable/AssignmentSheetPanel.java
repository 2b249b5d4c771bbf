/*
 * Holds one named group of assignment rows as two sheet tables stacked in the same layout cell.
 * Only one of the two tables is visible at a time, and callers pick the sheet or table with a
 * boolean flag. The caption combines the name with a count that callers set. Each sheet's column
 * widths and weights are read from and written to the column user objects, so sizing survives on
 * those column objects.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.sheet.ColumnWidthController;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;

import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

final class AssignmentSheetPanel {
    private final SheetTable primaryTable;

    private final SheetTable alternateTable;

    private final String name;

    private final Sheet primarySheet = new Sheet();

    private final Sheet alternateSheet = new Sheet();

    private final LNPanel panel = new LNPanel();

    /**
     * Set only through setCount; getCaption reads the value current at call time.
     */
    private int count;

    AssignmentSheetPanel(String name) {
        this.name = name;
        this.panel.setOpaque(false);
        this.primaryTable = new SheetTable(this.primarySheet);
        this.alternateTable = new SheetTable(this.alternateSheet);
        this.primaryTable.setAddCPMenuItems(false);
        this.alternateTable.setAddCPMenuItems(false);
        // The primary table is shown first; setAlternateVisible swaps the two.
        this.alternateTable.setVisible(false);
        this.primarySheet.setColumnWidthController(new SheetColumnWidthController(this.primarySheet));
        this.alternateSheet.setColumnWidthController(new SheetColumnWidthController(this.alternateSheet));
        // Both tables share the same cell; only one is visible at a time
        FormLayout contentLayout = FormLayout.createEmbeddedDefault(this.panel);
        contentLayout.add(0, 0, this.primaryTable, FormAlignment.BOTH_FILL);
        contentLayout.add(0, 0, this.alternateTable, FormAlignment.BOTH_FILL);
        contentLayout.addColumnToFillIfSpaceAvailable(0);
        contentLayout.addRowToFillIfSpaceAvailable(0);
    }

    Data getCaption() {
        // A null name gives a fixed localized caption with the count; otherwise the name is used,
        // e.g. name "Bank" with count 3 gives "Bank (3)".
        return (this.name == null) ? (Data) UIText.textDE("Sonstige Konten (%1)").param("%1", this.count).build() :
                (Data) Text.valueOf(this.name + " (" + this.count + ")");
    }

    String getName() {
        return this.name;
    }

    JComponent getPanel() {
        return this.panel;
    }

    void setAlternateVisible(boolean visible) {
        // Visibility is always opposite, so exactly one table is shown after each call.
        this.primaryTable.setVisible(!visible);
        this.alternateTable.setVisible(visible);
    }

    void setCount(int count) {
        this.count = count;
    }

    /**
     * The listener is attached to both tables, so selections reach it whichever table is visible;
     * removeSelectionListener detaches it from both.
     */
    void addSelectionListener(LNTableSelectionListener selectionListener) {
        this.alternateTable.getSelectionModel().addSelectionListener(selectionListener);
        this.primaryTable.getSelectionModel().addSelectionListener(selectionListener);
    }

    void removeSelectionListener(LNTableSelectionListener selectionListener) {
        this.alternateTable.getSelectionModel().removeSelectionListener(selectionListener);
        this.primaryTable.getSelectionModel().removeSelectionListener(selectionListener);
    }

    Sheet getSheet(boolean alternate) {
        return alternate ? this.alternateSheet : this.primarySheet;
    }

    SheetTable getTable(boolean alternate) {
        return alternate ? this.alternateTable : this.primaryTable;
    }

    /**
     * Every column's user object must be an AbstractAssignmentColumn, otherwise the casts throw
     * ClassCastException.
     */
    private static class SheetColumnWidthController implements ColumnWidthController {
        private final Sheet sheet;

        /**
         * A single width for all row labels, starting at 40; the index arguments are ignored.
         */
        private int rowLabelWidth = 40;

        private SheetColumnWidthController(Sheet sheet) {
            this.sheet = sheet;
        }

        public int getColumnWidth(int colIndex) {
            return ((AbstractAssignmentTableDPSectionTab.AbstractAssignmentColumn) this.sheet.getColumn(colIndex).getUserObject()).getColumnWidth();
        }

        public double getColumnAdjustingWeight(int colIndex) {
            return ((AbstractAssignmentTableDPSectionTab.AbstractAssignmentColumn) this.sheet.getColumn(colIndex).getUserObject()).getColumnAdjustingWeight();
        }

        public boolean setColumnAdjustingWeight(int colIndex, double columnAdjustingWeight) {
            ((AbstractAssignmentTableDPSectionTab.AbstractAssignmentColumn) this.sheet.getColumn(colIndex).getUserObject()).setColumnAdjustingWeight(columnAdjustingWeight);
            // Always reports the change as applied.
            return true;
        }

        public boolean setColumnWidth(int colIndex, int width) {
            ((AbstractAssignmentTableDPSectionTab.AbstractAssignmentColumn) this.sheet.getColumn(colIndex).getUserObject()).setColumnWidth(width);
            return true;
        }

        public double getRowLabelAdjustingWeight(int index) {
            // Row labels never take extra space when the sheet is resized.
            return 0.0D;
        }

        public int getRowLabelWidth(int index) {
            return this.rowLabelWidth;
        }

        public boolean setRowLabelWidth(int index, int rowLabelWidth) {
            // Reports false when the width is unchanged, so callers can skip redundant updates.
            if (this.rowLabelWidth == rowLabelWidth)
                return false;
            this.rowLabelWidth = rowLabelWidth;
            return true;
        }
    }
}
