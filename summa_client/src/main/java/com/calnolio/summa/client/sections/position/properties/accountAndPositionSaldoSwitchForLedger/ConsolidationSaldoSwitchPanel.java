/*
 * Shows and edits the consolidation entries of the saldo switch as a three-column table: an
 * activation checkbox, the group, and the chosen consolidation accounting area. The constructor
 * builds the columns and the layout. bindSection must run before loadRows, updateVisibility or any
 * edit in the table, because all three read or notify the section model it stores. loadRows
 * rebuilds every row from the container held under "positionSaldoSwitchContainer" and attaches
 * per-entry formulas to the check and selection cells. Any change to the sheet's data items is
 * reported back as a property change on that same key.
 */
package com.calnolio.summa.client.sections.position.properties.accountAndPositionSaldoSwitchForLedger;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.container.PositionSaldoSwitchContainer;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.XComponent;

/**
 * Panel to configure the consolidation entries of the saldo switch.
 */
final class ConsolidationSaldoSwitchPanel extends InnerFormPanel {
    /**
     * Shared cell type for the activation column, so every check cell in the column uses the
     * checkbox cell handling.
     */
    private static final LNTableCellType checkBoxCellType = new LNTableCellType("CheckBox");

    private final SheetTable sheetTable = new SheetTable();
    private final Sheet sheet = new Sheet();
    private final LNLabel headlineLabel = LNLabel.createInnerHeadline((Data) UIText.DE("Konsolidierung der Saldowechsel:"));
    private final LNCheckBox activeCheckBox = new LNCheckBox();

    private final XComponent component;
    private DPSectionModel sectionModel;

    /**
     * Runs whenever the sheet reports changed data items and re-announces the container key on the
     * section model so the section notices the edit; sectionModel is null until bindSection runs.
     */
    private final Sheet.DataItemsChangedHandler dataItemsChangedHandler = () ->
            sectionModel.firePropertyChange("positionSaldoSwitchContainer");

    ConsolidationSaldoSwitchPanel(XComponent component) {
        super();

        this.component = component;

        setupColumns();
        layoutComponents();
    }

    /**
     * Stores only the section model; the panel reads and notifies it later, so this has to happen
     * before loading rows or showing the panel.
     */
    void bindSection(DPSection dpSection) {
        this.sectionModel = dpSection.getDPSectionModel();
    }

    /**
     * Loads the rows into the table.
     */
    void loadRows() {
        final PositionSaldoSwitchContainer saldoSwitchContainer =
                (PositionSaldoSwitchContainer) sectionModel.get("positionSaldoSwitchContainer");
        // Existing rows are cleared first so repeated calls never duplicate entries; with no
        // container the table is left empty but still refreshed so stale rows disappear from view.
        sheet.removeAllRows();
        if (saldoSwitchContainer == null) {
            sheet.fireSheetChanged();
            return;
        }
        for (PositionSaldoSwitchContainer.ConsolidationEntry consolidationEntry : saldoSwitchContainer.getConsolidationEntryList()) {
            final Row row = sheet.addRow();
            // An entry without financial areas gets a non-traversable check cell with a renderer
            // but no editor, so its checkbox is visible but cannot be toggled; with areas the cell
            // is traversable and uses activeCheckBox as editor.
            final boolean hasAccountingAreas = !consolidationEntry.getFinancialAreas().isEmpty();
            final LNCellFormat chosenCellFormat;
            if (hasAccountingAreas) {
                chosenCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
            } else {
                chosenCellFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_CENTER.cloneFormat();
            }
            // The renderer is set in both cases so the check state is drawn even for read-only
            // rows.
            chosenCellFormat.setCellRenderer(activeCheckBox.getCellRenderer());
            if (hasAccountingAreas) {
                chosenCellFormat.setCellEditor(activeCheckBox);
            }
            final Cell checkCell = row.getCell(0);
            checkCell.setFormat(chosenCellFormat);
            checkCell.setFormula(
                    new ConsolidatableCheckCellFormula(consolidationEntry, component, sectionModel));

            row.getCell(1).setValue(consolidationEntry.getGroup());

            // The area cell is editable only when an area is already selected; an entry with areas
            // but no selection therefore shows a non-traversable cell without a dropdown.
            final boolean accountingAreaSelected = consolidationEntry.getSelectedFinancialArea() != null;

            final LNCellFormat chooseCellFormat;
            if (accountingAreaSelected) {
                chooseCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
            } else {
                chooseCellFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
            }
            if (accountingAreaSelected) {
                // The dropdown offers exactly the entry's financial areas.
                chooseCellFormat.setCellEditor(new ListSelectionField(
                        new DefaultLNComboBoxModel<>(consolidationEntry.getFinancialAreas())));
            }
            final Cell selectCell = row.getCell(2);
            selectCell.setFormat(chooseCellFormat);
            selectCell.setFormula(new ConsolidatableSelectCellFormula(consolidationEntry, component, sectionModel));
        }
        // One change notification after all rows are built instead of one per row.
        sheet.fireSheetChanged();
    }

    /**
     * Shows/hides the headline and the table depending on the "saldoSwitchActivated" value of the section model.
     */
    void updateVisibility() {
        // The key must hold a non-null Boolean, since the value is unboxed; headline and table are
        // shown or hidden together.
        final boolean isActive = (boolean) sectionModel.get("saldoSwitchActivated");
        headlineLabel.setVisible(isActive);
        sheetTable.setVisible(isActive);
    }

    private void layoutComponents() {
        FormLayout formLayout = FormLayout.createEmbeddedDefault(this);

        // Headline sits in row 0; the table fills row 1 across two columns in both directions, may
        // shrink with a crunch value of 20 and takes spare width.
        formLayout.add(0, 0, headlineLabel, FormPanel.WEST);
        formLayout.add(0, 1, 2, 1, sheetTable, FormPanel.BOTH_FILL);
        formLayout.setRowToCrunchIfNecessary(sheetTable, 20);
        formLayout.addColumnToFillIfSpaceAvailable(sheetTable);
    }

    private void setupColumns() {
        // The sheet and its change handler are attached before columns are added. Column indices
        // 0, 1 and 2 are the ones loadRows addresses with getCell.
        sheetTable.setSheet(sheet);
        sheet.setDataItemsChangedHandler(dataItemsChangedHandler);

        Column checkColumn = sheet.addColumn();
        // Adjusting weights 1, 4 and 5 give the selection column the largest share and the
        // checkbox column the smallest.
        checkColumn.setColumnAdjustingWeight(1.0);
        checkColumn.setCellType(checkBoxCellType);

        Column groupNameColumn = sheet.addColumn();
        groupNameColumn.setColumnAdjustingWeight(4.0);
        groupNameColumn.setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT);

        Column chooseColumn = sheet.addColumn();
        chooseColumn.setColumnAdjustingWeight(5.0);

        ColumnLabels columnLabels = sheet.addColumnLabels();
        columnLabels.getLabelCell(0).setValue(UIText.DE("Aktiviert"));
        columnLabels.getLabelCell(1).setValue(UIText.DE("Gruppe"));
        columnLabels.getLabelCell(2).setValue(AccountingAreaElementMetaData.CONSOLIDATION_ACCOUNTING_AREA.getLabelName());
    }

}
