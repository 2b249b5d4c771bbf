/*
 * Shows a section's partner account combinations in a tree table, with a toolbar for refresh,
 * print/export and node expansion, and a hint button that takes the table's place when there is
 * nothing to show. The constructor builds one context from the section's model and derives the
 * tree table model, the format model and the print handler from it, so they all share one data
 * source. setUpTable has to run before activateTable, because it creates the expansion menu
 * controller and wires the models and the selection listener into the table. refresh and
 * activateTable both end in updateVisibility, which uses the context to choose between the table
 * and the hint. Selection changes and the refresh and hint buttons are forwarded to the section's
 * value tab.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.explorer.DefaultExplorerExpansionMenuController;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.excel.export.ExcelExportObject;
import com.calnolio.lisa.excel.export.LNTreeTableExcelExportTree;
import com.calnolio.lisa.useraction.LisaUserActions;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.print.AbstractAppFrameViewConfigScalablePrintHandler;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNButtonFactory;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.lisa.widgets.treetable.LNExpandedNodesController;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionListener;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

/**
 * Panel showing the partner account combinations of a PartnerAccountConsolidationBEDPSection.
 */
final class PartnerAccountCombinationsPanel extends FormPanel implements Usable.Callback {

    /**
     * Passed to the print handler's superclass together with the context's view config.
     */
    private static final String printingKey =
            "PartnerAccountConsolidationBEDPSectionExplorerPanelPrintingKey";

    /**
     * Hint text used while the context reports that an update is required.
     */
    private static final UIText refreshHintText = UIText.DE("Bitte aktualisieren Sie zunächst den Assistenten.");

    /**
     * Hint text used when no update is required but the combination list is empty.
     */
    private static final UIText noCombinationsText = UIText.DE("Keine Paarkombinationen mit Werten vorhanden.");

    private final PartnerAccountConsolidationBEDPSection section;

    /**
     * Shares the table's layout cell and is visible only when hasVisibleData is false; clicking it
     * refreshes the value tab exactly as refreshButton does.
     */
    private final LNButton hintButton = LNButton.createButton(Text.NIL, Symbol.REFRESH_16, true);

    /**
     * Hidden together with the table when there is no visible data, so in that state the hint
     * button is the only way to trigger a refresh.
     */
    private final LNButton refreshButton = LNButton.createToolbarButton(
                Text.NIL, Symbol.REFRESH_16, UIText.DE("Aktualisieren"));

    /**
     * Prints the tree table under a header holding the context's name; the print, save-as-graphic
     * and copy-to-clipboard actions of the print popup all use it.
     */
    private final CombinationsPrintHandler printHandler;

    private final LNButton printButton = LNButton.createToolbarButton(
            Text.NIL, Symbol.PRINT_16, UIText.DE("Drucken"));

    /**
     * Opens the expansion menu popup; like printButton, it is kept usable whatever state setUsable
     * receives.
     */
    private final LNButton expansionButton = LNButtonFactory.createShowExpansionControlButton();

    private final LNTreeTable treeTable = new LNTreeTable();

    /**
     * Shared source for both table models, the print header, the Excel export name and the choice
     * between table and hint.
     */
    private final PartnerAccountConsolidationContext combinationData;

    private final PartnerAccountConsolidationTreeTableModel treeTableModel;

    private final PartnerAccountConsolidationBECombinationsFormatModel formatModel;

    /**
     * Assigned only in setUpTable, and the expansion button handler dereferences it, so setUpTable
     * has to run before that button can act.
     */
    private Explorer.ExpansionMenuController expansionMenuController;

    /**
     * Only reacts after a selection has changed; it never vetoes a change.
     */
    private final LNTreeTableSelectionListener selectionListener = new LNTreeTableSelectionListener() {

        @Override
        public void selectionWillChange(LNTreeTableSelectionEvent e) throws SelectionVetoException {

        }

        @Override
        public void selectionChanged(LNTreeTableSelectionEvent e) {
            // invokeLater queues the notification on the event dispatch thread, so the value tab
            // is told only after the current selection event has been fully handled.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    section.getPartnerAccountConsolidationBEValueTab().combinationSelectionChanged();
                }
            });
        }
    };

    /**
     * The order of steps matters: the context must exist before the print handler and the tree
     * table model that take it, and the format model needs both the context and the tree table
     * model. buildLayout runs last, once all buttons and the listener field exist.
     */
    PartnerAccountCombinationsPanel(
            PartnerAccountConsolidationBEDPSection section) {

        super(UIText.DE("Paarkombinationen"), true);

        this.section = section;

        combinationData = new PartnerAccountConsolidationContext(this.section
                .getModel());
        printHandler = new CombinationsPrintHandler(printingKey,
                combinationData.getClarkAppFrameViewConfig());
        treeTableModel = new PartnerAccountConsolidationTreeTableModel(combinationData);
        formatModel = new PartnerAccountConsolidationBECombinationsFormatModel(combinationData, treeTableModel);

        buildLayout();
    }

    /**
     * Passes usable to the superclass, then turns the print and expansion buttons usable again, so
     * printing and expanding stay possible while the rest of the panel is disabled. Finally it
     * fires a total reset on the tree table model.
     */
    @Override
    public void setUsable(boolean usable){
        super.setUsable(usable);
        printButton.setUsable(true);
        expansionButton.setUsable(true);
        treeTableModel.fireTreeTableTotalReset();
    }

    LNTreeTableSelectionModel getSelectionModel() {

        return treeTable.getSelectionModel();
    }

    /**
     * Usable callback: the expansion and print buttons always get true, and every other component
     * gets the requested state, which matches setUsable.
     */
    @Override
    public boolean shouldSetUsable(Usable s, boolean usable) {
        if(s != expansionButton && s != printButton){
            return usable;
        }
        return true;
    }

    /**
     * Installs the expanded nodes controller and builds the nodes before handing the model to the
     * table as both data and control model, then adds the format model and the selection listener.
     */
    void setUpTable() {
        // Set up model
        treeTableModel.setExpandedNodesController(new LNExpandedNodesController(
                treeTable));

        expansionMenuController = new DefaultExplorerExpansionMenuController();
        treeTableModel.rebuildNodes();
        treeTable.setModel(treeTableModel);
        treeTable.setControlModel(treeTableModel);
        treeTable.setFormatModel(formatModel);

        treeTable.getSelectionModel().addSelectionListener(selectionListener);

        treeTable.setCachingMode((byte) 0);
    }

    /**
     * Activates the model, then picks between table and hint for the current data.
     */
    void activateTable() {
        // Table model
        treeTableModel.activate();

        updateVisibility();
    }

    /**
     * Counterpart of activateTable; it leaves visibility as it is.
     */
    void deactivateTable(){
        treeTableModel.deactivate();
    }

    /**
     * Rebuilds the tree unless an update is required, then refreshes the visibility.
     */
    void refresh() {

        // While an update is required the nodes are left unchanged, because updateVisibility hides
        // the table in that state anyway.
        if (!combinationData.isUpdateRequired()) {

            // --- we refresh the tree ---
            treeTableModel.rebuildNodes();
        }

        // -- always refresh visibility
        updateVisibility();
    }

    /**
     * Only stores the value in the shared context; nothing here rebuilds or repaints the table.
     */
    void setDecimalDigits(int decimalDigits) {
        combinationData.setDecimalDigits(decimalDigits);
    }

    /**
     * Delegates to the shared context; the tree is not rebuilt here.
     */
    void clearPeriodCache() {
        combinationData.clearPeriodCache();
    }

    /**
     * Method which returns an instance of a LNTreeTableExcelExport
     * 
     * @return A LNTreeTableExcelExport
     */
    ExcelExportObject createExcelExport() {

        // Called again each time the print popup is built, so every export reflects the table as
        // it is at that moment, under the context's name.
        return new LNTreeTableExcelExportTree(treeTable, false,
                combinationData.getName());
    }

    private void buildLayout() {
        // All four buttons share one listener, which tells them apart by event source.
        refreshButton.addActionListener(actionListener);
        expansionButton.addActionListener(actionListener);
        printButton.addActionListener(actionListener);
        hintButton.addActionListener(actionListener);
        treeTable.setRootVisible(false);
        // A zero minimum size lets the layout shrink the table when space is short, together with
        // the crunchable rows set below.
        treeTable.setMinimumSize(new Dimension(0, 0));


        // --- toolbar ---
        InnerFormPanel toolBar = new InnerFormPanel();
        HorizontalFormFlowLayout toolBarLayout = HorizontalFormFlowLayout.createForToolBarButtons(toolBar);

        toolBarLayout.addColumn(refreshButton);
        toolBarLayout.addColumn(printButton);
        toolBarLayout.addColumn(expansionButton);


        InnerFormPanel contentPanel = new InnerFormPanel();
        contentPanel.setBackground(Color.white);

        FormLayout contentLayout = FormLayout.createEmbeddedDefault(contentPanel);
        // The table and the hint button occupy the same cell (0, 0); updateVisibility keeps
        // exactly one of them visible.
        contentLayout.add(0, 0, treeTable, FormLayout.HORIZONTAL_FILL);
        contentLayout.add(0, 0, hintButton, FormLayout.CENTER);
        contentLayout.addColumnToFillIfSpaceAvailable(0);
        contentLayout.addRowToFillIfSpaceAvailable(0);
        contentLayout.setRowToCrunchIfNecessary(0, 0);

        // Toolbar in row 0, content in row 1; only row 1 may be crunched when space runs out.
        add(0, 0, toolBar, FormLayout.WEST);
        add(0, 1, contentPanel, FormLayout.HORIZONTAL_FILL);

        addColToFillIfSpaceAvailable(0);
        setRowToCrunchIfNecessary(1, 0);
    }

    /**
     *  Returns true if there is data to show.
     *  If isUpdateRequired() == true the hint panel is shown instead, so that
     *  the adequate text is displayed there.
     * @return whether the table has data to show
     */
    private boolean hasVisibleData() {
        // Example: an empty list with no update pending gives false, so the hint is shown with the
        // no-combinations text.
        boolean noComValues = combinationData.isCombinationListEmpty();
        boolean updateRequired = combinationData.isUpdateRequired();
        return !noComValues && !updateRequired;
    }

    private void updateVisibility(){
        boolean hasVisibleData = hasVisibleData();

        // The text is chosen before visibility: a pending update takes precedence, so the refresh
        // hint appears even when the list is also empty.
        if(combinationData.isUpdateRequired()) {
            hintButton.setText(refreshHintText);
        } else {
            hintButton.setText(noCombinationsText);
        }
        // The hint and the group made of the table and all three toolbar buttons are always
        // toggled as opposites.
        hintButton.setVisible(!hasVisibleData);
        treeTable.setVisible(hasVisibleData);
        printButton.setVisible(hasVisibleData);
        refreshButton.setVisible(hasVisibleData);
        expansionButton.setVisible(hasVisibleData);
    }

    /**
     * Handles the toolbar buttons and the hint button.
     */
    private ActionListener actionListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {

            if (e.getSource().equals(expansionButton)) {

                // The popup opens at x 0 and y equal to the button's height, i.e. directly below
                // the button.
                PopupManager.showPopup(expansionMenuController
                                .getUserActionList(
                                        combinationData.getDetailPanelContext(),
                                        treeTable),
                        expansionButton,
                        0,
                        expansionButton.getHeight(),
                        false);
                return;
            }

            if (e.getSource().equals(printButton)) {

                // The menu is rebuilt on every click: print, then save-as-graphic and
                // copy-to-clipboard, then Excel export, with separators between the groups.
                UserActionList list = new UserActionList();
                list.add(new LisaUserActions.PrintUserAction(combinationData.getDetailPanelContext(),
                        printHandler, null));
                list.addSeparator();
                list.add(new LisaUserActions.SaveAsGraphicUserAction(combinationData.getDetailPanelContext(), printHandler));
                list.add(new LisaUserActions.CopyGraphicToClipboardUserAction(combinationData.getDetailPanelContext(), printHandler));
                list.addSeparator();
                list.add(new LisaUserActions.ExportToExcelUserAction(
                        combinationData.getDetailPanelContext(),
                        createExcelExport()));

                PopupManager.showPopup(list, printButton, 0,
                        printButton.getHeight(), false);

                return;
            }
            // Both buttons go to the value tab's refresh; this panel's own refresh method is not
            // called from here.
            if (e.getSource().equals(refreshButton)
                    || e.getSource().equals(hintButton)) {
                section.getPartnerAccountConsolidationBEValueTab().refresh();
                return;
            }

            // Reached only for an event source that buildLayout did not register.
            throw new IllegalStateException("snh");
        }
    };

    //
    // Printing
    //

    private class CombinationsPrintHandler extends
            AbstractAppFrameViewConfigScalablePrintHandler {

        private CombinationsPrintHandler(String printingKey,
                                         AppFrameViewConfig vc) {

            super(printingKey, vc);
        }

        /**
         * Hands out the live tree table itself rather than a copy.
         */
        public PrintableComponent getPrintableComponent() {
            return treeTable;
        }

        /**
         * The header has only a center part, which shows the context's name.
         */
        public HeaderFooter getHeader() {
            HeaderFooter header = new HeaderFooter(true);
            header.setCenterComponent(new StringHeaderFooterPart(
                    combinationData.getName()));
            return header;
        }
    }

}
