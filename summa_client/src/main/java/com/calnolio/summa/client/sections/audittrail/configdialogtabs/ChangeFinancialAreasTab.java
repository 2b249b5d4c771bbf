/*
 * Lets the user choose either all financial areas or an explicit list of them. Two grouped radio
 * buttons select the mode, and a list editor is visible only in individual mode. The nested helper
 * checks the conso2 permission to pick the tab title and the all-button label. It also picks the
 * selection field used as the list's cell editor. With the permission, the field covers accounting
 * areas, consolidation areas and folders and is bound to the current list model. Without it, the
 * field is an accounting area field. Choosing all areas replaces the model with an empty one, and
 * every toggle or list edit repacks the enclosing dialog.
 */
package com.calnolio.summa.client.sections.audittrail.configdialogtabs;

import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionFieldConfig;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaAndFolderSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionFieldConfig;
import com.calnolio.summa.client.widgets.Consolidation2PermissionController;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;

/**
 * Provides a FormPanel-Tab to select (a) financial areas and optionally consolidation areas.
 * This is a mutable object.
 */
public class ChangeFinancialAreasTab extends FormPanel {

    /**
     * Replaced on each setupListEditor call, so the selection field binding at the end of that
     * method must follow it.
     */
    private ListEditorModel model;
    private final ListEditor listEditor = new ListEditor();
    private final LNRadioButton allAreasButton = new LNRadioButton();
    private final LNRadioButton individualButton = new LNRadioButton(UIText.DE("individuelle Auswahl"));
    /**
     * Initialised with the field, before the constructor body runs, so the title and label can be
     * taken from it there.
     */
    private final FinancialAreaDialogHelper helper = new FinancialAreaDialogHelper();
    private TreeSelectionField selectionField;


    public ChangeFinancialAreasTab(List<ConsolidatableElementTreeDataNode> initialSelection,
                                   boolean initialAllFinancialAreas) {
        // The title is set afterwards because it depends on the helper's permission check.
        super(true);
        setTitle(helper.getMainTitle());
        allAreasButton.setText(helper.getAllLabel());
        initSelection(initialSelection, initialAllFinancialAreas);
    }


    /**
     * Reads the rows of the current model; it is empty when all areas are selected or no row was
     * added.
     */
    @NotNull
    public List<ConsolidatableElementTreeDataNode> getLegalEntities() {
        List<ConsolidatableElementTreeDataNode> legalEntities = new ArrayList<>();
        if (!areAllFinancialAreas()) {
            for (int i = 0; i < model.getRowCount(); i++) {
                legalEntities.add((ConsolidatableElementTreeDataNode) model.getValue(i, 0));
            }
        }

        return legalEntities;
    }


    public boolean areAllFinancialAreas() {
        return allAreasButton.isSelected();
    }


    private void initSelection(@NotNull List<ConsolidatableElementTreeDataNode> initialSelection,
                               boolean initialAllFinancialAreas) {
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(allAreasButton);
        buttonGroup.add(individualButton);

        // Both buttons are set explicitly so the initial state matches initialAllFinancialAreas.
        allAreasButton.setSelected(initialAllFinancialAreas);
        individualButton.setSelected(!initialAllFinancialAreas);

        // Must come before setupListEditor, which installs this field as the cell editor and may
        // bind it to the model.
        selectionField = helper.createSelectionField();

        // An initial selection is ignored in all-areas mode; the editor starts empty.
        setupListEditor(initialAllFinancialAreas ? new ArrayList<>() : initialSelection);

        listEditor.setVisible(!areAllFinancialAreas());

        getFormLayout().add(0, 0, allAreasButton);
        getFormLayout().add(0, 1, individualButton);
        getFormLayout().add(0, 2, listEditor);

        // Fires for both buttons. Choosing all areas discards the rows, so switching back to
        // individual starts from an empty list.
        PropertyChangeListener changeListener = e -> {
            if (areAllFinancialAreas()) {
                setupListEditor(new ArrayList<>());
            }
            listEditor.setVisible(!areAllFinancialAreas());
            packDialog();
        };
        allAreasButton.getPropertyChangeFacade().addPropertyChangeListener("property/selection", changeListener);
        individualButton.getPropertyChangeFacade().addPropertyChangeListener("property/selection", changeListener);
    }


    private void setupListEditor(@NotNull List<ConsolidatableElementTreeDataNode> financialUnits) {
        LNCellFormat cellFormat = LNCellFormatFactory.createCellFormat(true, (byte) 2, (byte) 1);
        LNTableCellType cellType = new LNTableCellType("FinancialAreas");
        cellFormat.setCellEditor(selectionField);
        model = new SimpleListEditorModel(financialUnits, helper.getMainTitle(), cellFormat, cellType);
        listEditor.setModel(model);
        listEditor.addListViewModelEditorListener(this::packDialog);
        // Only the folder-capable field is told about the model; after each model replacement it
        // is rebound to the new one.
        if (selectionField instanceof FinancialAreaAndFolderSelectionField) {
            ((FinancialAreaAndFolderSelectionField) selectionField).setListEditorModel(model);
        }
    }


    private void packDialog() {
        XDialog dialog = LNSwingUtilities.getXDialogAncestorOrNull(this);
        if (dialog != null) {
            dialog.pack();
        }
    }


    /**
     * Subclasses the permission controller to reach hasConso2Permission. Each method checks again,
     * so the title, label and field type are decided per call.
     */
    private static class FinancialAreaDialogHelper extends Consolidation2PermissionController {

        private Data getMainTitle() {
            return hasConso2Permission() ? UIText.DE("Buchungskreise und Konsolidierungskreise") : UIText.DE("Buchungskreise");
        }


        @NotNull
        private TreeSelectionField createSelectionField() {
            TreeSelectionField selectionField;
            // The qualified this is this helper instance itself, the same as an unqualified call.
            if (ChangeFinancialAreasTab.FinancialAreaDialogHelper.this.hasConso2Permission()) {
                // With the permission, the field allows consolidation areas, accounting areas and
                // folders as rows.
                selectionField = FinancialAreaAndFolderSelectionField.createForMultipleDataModelRoots();
                FinancialAreaSelectionFieldConfig conf = FinancialAreaSelectionFieldConfig
                        .createForAccountingAndConsolidationAreas(FinancialAreaSelectionFieldConfig.ConsolidationAreaSelectionFieldType.CONSOLIDATION_OR_ACCOUNTING_AREA_OR_FOLDER);
                ((FinancialAreaAndFolderSelectionField) selectionField).init(conf);
            } else {
                // Without the permission, an accounting area field is used, initialised with its
                // config, a fresh DefaultSelectionModel and the flag true.
                selectionField = new AccountingAreaSelectionField();
                ((AccountingAreaSelectionField) selectionField).initSelectionField(
                        AccountingAreaSelectionFieldConfig.CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA,
                        new DefaultSelectionModel(),
                        true);
            }

            return selectionField;
        }

        @NotNull
        private Data getAllLabel() {
            return ChangeFinancialAreasTab.FinancialAreaDialogHelper.this.hasConso2Permission() ? UIText.DE("Alle Buchungskreise und Konsolidierungskreise") : UIText.DE("Alle Buchungskreise");
        }

    }

}
