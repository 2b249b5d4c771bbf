/*
 * Detail-panel tab that shows inter-company consolidation values in a tree table. It has a toolbar
 * for refresh, print and export, expansion, adding and deleting rows, eliminating differences and
 * toggling an optional column, plus a checkbox that hides units without values. initUI builds the
 * widgets and wires the listeners. initDPSection takes the model, value distributor and context
 * from the section and creates the table and format models. The fields it sets are used by
 * activate, deactivate, every listener and updateButtonStates, so it must have run before any of
 * them. Button usability is recomputed from the current selection after selection changes,
 * refreshes and usability changes.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.intercompanyconsolidation;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.explorer.DefaultExplorerExpansionMenuController;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.excel.export.ExcelExportObject;
import com.calnolio.lisa.excel.export.LNTreeTableExcelExportTree;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.useraction.LisaUserActions;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.print.AbstractAppFrameViewConfigScalablePrintHandler;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNKeyStrokeManager;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNButtonFactory;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.lisa.widgets.treetable.LNExpandedNodesController;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionListener;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionalColumnController;
import com.calnolio.summa.client.sections.journal.tooltipperioddata.TooltipDataChangedCallback;
import com.calnolio.summa.shared.container.businessevent.tooltipperioddata.TooltipPeriodDataHolder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.Tuple;
import ln.base_util.Util;

public class InterCompanyConsolidationBEValueDPSectionTab extends DPSectionTab {

    /**
     * Passed to PrintHandler together with the view config.
     */
    private static final String printingKey = "InterCompanyConsolidationBEDPSectionPrintingKey";

    private final LNTreeTable treeTable = new LNTreeTable();

    /**
     * Assigned in initDPSection, like the four fields below it; null until then.
     */
    private DPSectionModel dpSectionModel;

    private PrintHandler printHandler;

    private InterCompanyConsolidationTableModel treeTableModel;

    private InterCompanyValueDistributor baseEntryUpdater;

    private InterCompanyConsolidationContext dataController;

    private Explorer.ExpansionMenuController expansionMenuController;

    private final LNButton printButton = LNButton.createToolbarButton(Text.NIL, Symbol.PRINT_16, UIText.DE("Drucken"));

    private final LNButton expansionButton = LNButtonFactory.createShowExpansionControlButton();

    private final LNButton refreshButton = LNButton.createToolbarButton(Text.NIL, Symbol.REFRESH_16, UIText.DE("Aktualisieren"));

    private final LNButton addRowButton = LNButton.createToolbarButton(Text.NIL, Symbol.ROW_ADD_16, UIText.DE("Zeile hinzufügen"));

    private final LNButton deleteRowButton = LNButton.createToolbarButton(Text.NIL, Symbol.ROW_DELETE_16, UIText.DE("Zeile löschen"));

    /**
     * The tooltip joins the label with the calculator keystroke text, and initUI binds that same
     * keystroke to this button and toolbarActionListener.
     */
    private final LNButton differenceEliminationButton = LNButton.createToolbarButton(Text.NIL, Symbol.DIFFERENCE_ELIMINATION_16,
        UIText.textGlobal("%1 %2")
            .param("%1", UIText.DE("Differenz auflösen"))
            .param("%2", LNKeyStroke.CALCULATOR.getTextInBrackets())
            .build());

    /**
     * Its button is usable only when the tab is usable and the column type is removable (see
     * shouldSetUsable), and update() runs with every button-state refresh.
     */
    private final OptionalColumnController optionalColumnController = OptionalColumnController.createOptionalLegalEntityPartnerColumnController(OptionalColumnController.Visibility.USABLE_DEPENDENT);

    private final LNCheckBox showOnlyValuesCheckBox = new LNCheckBox(UIText.DE("nur Buchungskreise mit Werten anzeigen"));

    public InterCompanyConsolidationBEValueDPSectionTab() {
        super(UIName.DE("Werte"));
    }

    @Override
    public void setUsable(boolean usable) {
        super.setUsable(usable);
        optionalColumnController.update();
        updateButtonStates();
    }

    @Override
    public boolean shouldSetUsable(Usable component, boolean usable) {
        if (Util.equals(component, showOnlyValuesCheckBox)
            || Util.equals(component, expansionButton)
            || Util.equals(component, printButton)) {
            return true;
        } else if (component == optionalColumnController.getButton()) {
            return usable && optionalColumnController.isColumnTypeRemoveable();
        } else {
            return super.shouldSetUsable(component, usable);
        }
    }

    /**
     * The table model calls this when tooltip period data changes. An empty list is ignored;
     * otherwise the container is marked changed and the whole tree is reset so it redraws from the
     * new data.
     */
    private TooltipDataChangedCallback tooltipDataChangedCallback = new TooltipDataChangedCallback() {
        public void cellTooltipChanged(List<Tuple<TooltipPeriodDataHolder, Period>> periods) {
            if (!periods.isEmpty()) {
                dataController.notifyContainerChanged();
                treeTableModel.fireTreeTableTotalReset();
            }
        }
    };

    @Override
    protected void initDPSection(DPSection section) {
        // The section must be an InterCompanyConsolidationBEDPSection; any other DPSection fails
        // here with ClassCastException.
        dpSectionModel = ((InterCompanyConsolidationBEDPSection) section).getModel();
        baseEntryUpdater = ((InterCompanyConsolidationBEDPSection) section).getRunner();
        dataController = ((InterCompanyConsolidationBEDPSection) section).getDataHolder();

        dpSectionModel.getPropertyChangeFacade().addPropertyChangeListener("validate", validateListener);

        printHandler = new PrintHandler(printingKey, dataController.getClarkAppFrameViewConfig());

        // The checkbox starts from the saved view-config preference; activate reads it again and
        // deactivate writes it back.
        boolean onlyValues = dataController.getClarkAppFrameViewConfig().getPartnerAccountConsolidationBEShowOnlyCombinationsWithValues();
        showOnlyValuesCheckBox.setSelected(onlyValues);

        // The same model later serves as the table's data and control model and as both model
        // arguments of the optional column controller. The callback lets it report tooltip changes
        // back to this tab.
        treeTableModel = new InterCompanyConsolidationTableModel(dataController, baseEntryUpdater, tooltipDataChangedCallback);

        IntercompanyConsolidationFormatModel formatModel = new IntercompanyConsolidationFormatModel(
            dataController, baseEntryUpdater, dpSectionModel);

        treeTableModel.setExpandedNodesController(new LNExpandedNodesController(treeTable));
        expansionMenuController = new DefaultExplorerExpansionMenuController();
        optionalColumnController.init(dataController, treeTableModel, treeTableModel, this);

        // Runs before the model is attached to the table, so the first display already reflects
        // any pending change reported for a null property.
        refreshValues(null);

        treeTable.setModel(treeTableModel);
        treeTable.setControlModel(treeTableModel);
        treeTable.setFormatModel(formatModel);
    }

    /**
     * The currency listener is registered only while the tab is active. The checkbox state is
     * pushed into the model before the model is activated, so the model starts with the current
     * filter.
     */
    protected void activate() {
        dpSectionModel.getPropertyChangeFacade().addPropertyChangeListener("transactionCurrency", transactionCurrencyListener);
        showOnlyValuesCheckBox.setSelected(dataController.getClarkAppFrameViewConfig().getPartnerAccountConsolidationBEShowOnlyCombinationsWithValues());
        treeTableModel.setShowOnlyValues(showOnlyValuesCheckBox.isSelected());

        updateButtonStates();
        treeTableModel.activate();
    }

    /**
     * Mirrors activate: removes the currency listener and stores the checkbox selection so that
     * the next activate restores it.
     */
    protected void deactivate() {
        dpSectionModel.getPropertyChangeFacade().removePropertyChangeListener("transactionCurrency", transactionCurrencyListener);
        treeTableModel.deactivate();
        dataController.getClarkAppFrameViewConfig().setPartnerAccountConsolidationBEShowOnlyCombinationsWithValues(showOnlyValuesCheckBox.isSelected());
    }

    private PropertyChangeListener validateListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            // Any property name other than "validate" throws IllegalStateException instead of
            // being ignored.
            if (event.getPropertyName().equals("validate")) {
                // Loads every cell value of the table when the section model signals "validate".
                treeTable.ensureAllValuesFetched();
                return;
            }
            // only registered for the "validate" property
            throw new IllegalStateException("snh");
        }
    };

    private PropertyChangeListener transactionCurrencyListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            dataController.notifyContainerChanged();
        }
    };

    /**
     * Checking the source keeps other action sources from toggling the filter.
     */
    private ActionListener showOnlyValuesListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == showOnlyValuesCheckBox) {
                treeTableModel.setShowOnlyValues(showOnlyValuesCheckBox.isSelected());
            }
        }
    };

    /**
     * Never vetoes a selection; after each change the add, delete and elimination buttons are
     * re-evaluated against the new selection.
     */
    private LNTreeTableSelectionListener selectionListener = new LNTreeTableSelectionListener() {
        public void selectionWillChange(LNTreeTableSelectionEvent e) throws SelectionVetoException {
        }

        public void selectionChanged(LNTreeTableSelectionEvent e) {
            updateButtonStates();
        }
    };

    /**
     * Dispatches on the event source, with one branch per toolbar button; any other source does
     * nothing.
     */
    private ActionListener toolbarActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (e.getSource().equals(expansionButton)) {
                // Both popups are anchored below their button: x offset 0 and y offset equal to
                // the button height.
                PopupManager.showPopup(
                    expansionMenuController.getUserActionList(dataController.getDetailPanelContext(), treeTable),
                    expansionButton, 0, expansionButton.getHeight(), false);
            } else if (e.getSource().equals(printButton)) {
                // Builds the menu fresh on each click: print, then save-as-graphic and
                // copy-to-clipboard, then Excel export, with separators between the groups; a new
                // export object is created each time.
                UserActionList actions = new UserActionList();
                actions.add(new LisaUserActions.PrintUserAction(dataController.getDetailPanelContext(), printHandler, null));
                actions.addSeparator();
                actions.add(new LisaUserActions.SaveAsGraphicUserAction(dataController.getDetailPanelContext(), printHandler));
                actions.add(new LisaUserActions.CopyGraphicToClipboardUserAction(dataController.getDetailPanelContext(), printHandler));
                actions.addSeparator();
                actions.add(new LisaUserActions.ExportToExcelUserAction(dataController.getDetailPanelContext(), getExcelExportObject()));

                PopupManager.showPopup(actions, printButton, 0, printButton.getHeight(), false);
            } else if (e.getSource().equals(refreshButton)) {
                // Refresh clears cached values, reloads account units for all base entry
                // containers, resets the whole tree and marks the section as changed.
                dataController.getContainer().clearValues();
                baseEntryUpdater.reloadAccountUnits(dataController.getContainer().getBaseEntryContainerList());
                treeTableModel.fireTreeTableTotalReset();
                dpSectionModel.propHasChanged().set(true);
            } else if (e.getSource().equals(addRowButton)) {
                // Row operations act on the current selection; updateButtonStates enables these
                // buttons only when the model's matching canAddRow, canDeleteRow or
                // canEliminateDifference check passes.
                treeTableModel.addRows(treeTable.getSelectionModel().getSelection());
            } else if (e.getSource().equals(deleteRowButton)) {
                treeTableModel.deleteRows(treeTable.getSelectionModel().getSelection());
            } else if (e.getSource().equals(differenceEliminationButton)) {
                treeTableModel.eliminateDifference(treeTable.getSelectionModel().getSelection());
            }
        }
    };

    @Override
    protected void initUI() {
        refreshButton.addActionListener(toolbarActionListener);
        expansionButton.addActionListener(toolbarActionListener);
        printButton.addActionListener(toolbarActionListener);
        addRowButton.addActionListener(toolbarActionListener);
        deleteRowButton.addActionListener(toolbarActionListener);
        differenceEliminationButton.addActionListener(toolbarActionListener);
        // Lets the calculator keystroke reach the same listener as a click on the elimination
        // button.
        LNKeyStrokeManager.addKeyAccelerator(differenceEliminationButton, LNKeyStroke.CALCULATOR, toolbarActionListener);

        treeTable.setRootVisible(false);
        treeTable.getSelectionModel().addSelectionListener(selectionListener);

        showOnlyValuesCheckBox.addActionListener(showOnlyValuesListener);
        // Stays unchecked until initDPSection loads the saved preference.
        showOnlyValuesCheckBox.setSelected(false);

        InnerFormPanel toolbarPanel = new InnerFormPanel();
        HorizontalFormFlowLayout toolBarLayout = HorizontalFormFlowLayout.createForToolBarButtons(toolbarPanel);
        toolBarLayout.addColumn(refreshButton);
        toolBarLayout.addColumn(printButton);
        toolBarLayout.addColumn(expansionButton);
        toolBarLayout.addColumn(addRowButton);
        toolBarLayout.addColumn(deleteRowButton);
        toolBarLayout.addColumn(differenceEliminationButton);
        toolBarLayout.addColumn(optionalColumnController.getButton());

        // Two-column grid: row 0 holds the toolbar in column 0 and the checkbox in column 1, and
        // row 1 holds the table spanning both columns.
        FormLayout layout = getContentPanelLayout();
        layout.add(0, 0, toolbarPanel, FormLayout.WEST);
        layout.add(1, 0, showOnlyValuesCheckBox, FormLayout.HORIZONTAL_FILL);
        layout.add(0, 1, 2, 1, treeTable, FormLayout.HORIZONTAL_FILL);

        layout.setHorizontalGapBefore(showOnlyValuesCheckBox, FormGap.GAP_BETWEEN_COLUMNS); // Spacing between toolbar and "only show values" checkbox
        layout.addColumnToFillIfSpaceAvailable(1); // Allow filling checkbox horizontally
        layout.setColumnToCrunchIfNecessary(1, 20);
        layout.setRowToCrunchIfNecessary(1, 0);
    }

    /**
     * Prints the tree table under a centered header with the section name; the print,
     * save-as-graphic and copy-to-clipboard actions all use it.
     */
    private class PrintHandler extends AbstractAppFrameViewConfigScalablePrintHandler {

        private PrintHandler(String printingKey, AppFrameViewConfig viewConfig) {
            super(printingKey, viewConfig);
        }

        public PrintableComponent getPrintableComponent() {
            return treeTable;
        }

        public HeaderFooter getHeader() {
            HeaderFooter header = new HeaderFooter(true);
            header.setCenterComponent(new StringHeaderFooterPart(getSectionName()));
            return header;
        }
    }

    /**
     * Exports the tree table as it currently stands, titled with the section name.
     */
    protected ExcelExportObject getExcelExportObject() {
        return new LNTreeTableExcelExportTree(treeTable, false, getSectionName());
    }

    /**
     * Uses the model's "name" value as-is when it is Data, returns Text.NIL when it is absent, and
     * otherwise wraps its string form, e.g. a String "Werte" becomes Text.safeValueOf("Werte").
     */
    private Data getSectionName() {
        Object value = dpSectionModel.get("name");
        if (value instanceof Data) {
            return (Data) value;
        } else {
            return value == null ? Text.NIL : Text.safeValueOf(value.toString());
        }
    }

    /**
     * If the context reports that the given property changed, the change is applied, account units
     * are reloaded and the model is rebuilt. If not, but the context is refreshing, only the
     * display is reset. Button states are updated in every case, including when neither holds.
     */
    void refreshValues(String changedProp) {
        if (dataController.hasChanged(changedProp)) {
            dataController.applyModelChange(changedProp);
            baseEntryUpdater.reloadAccountUnits(dataController.getContainer().getBaseEntryContainerList());
            treeTableModel.refreshModel();
        } else if (dataController.isRefreshing()) {
            treeTableModel.fireTreeTableTotalReset();
        }
        updateButtonStates();
    }

    private void updateButtonStates() {
        LNTreeTableSelection selection = treeTable.getSelectionModel().getSelection();
        // Each row button needs both the model's check on the current selection and a usable
        // table, so a table that is not usable disables all three buttons whatever the selection
        // is.
        addRowButton.setUsable(treeTableModel.canAddRow(selection) && treeTable.isUsable());
        deleteRowButton.setUsable(treeTableModel.canDeleteRow(selection) && treeTable.isUsable());
        differenceEliminationButton.setUsable(treeTableModel.canEliminateDifference(selection) && treeTable.isUsable());

        optionalColumnController.update();
    }

}
