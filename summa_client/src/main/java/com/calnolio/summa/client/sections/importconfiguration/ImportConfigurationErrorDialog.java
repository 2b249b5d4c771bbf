/*
 * Shows a non-modal error dialog saying that a data import cannot be saved because debit does not
 * equal credit, with one tab per ledger model from a CreditDebitDifferenceContainer. The static
 * show method creates the instance, whose constructor assembles the panel, and then hands that
 * panel to a DialogBuilder. Each tab wraps a read-only two-column tree table over the model's
 * TreeDataNode tree. The Print and Expand All buttons act on the table of whichever tab is
 * selected, and OK cancels the enclosing dialog. The inner table model reads the container's
 * financial area name for its column header.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import static ln.base_data.i18n.UIText.DE;
import static ln.base_data.i18n.UIText.textGlobal;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.print.AbstractAppFrameViewConfigScalablePrintHandler;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintService;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.shared.container.CreditDebitDifferenceContainer;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * The constructor is private, so instances are created only by show, and every field is used by
 * the listeners that buildLayout wires up.
 */
final class ImportConfigurationErrorDialog {
    /**
     * Passed, together with viewConfig, to the print handler base class on each print preview.
     */
    private final static String printingKey = "differenceInBalanceAndDeltaErrorDialogPrintingKey";

    private final LNPanel panel = new LNPanel();
    private final LNLabel messageLabel = LNLabel.createEmptyText();
    private final LNLabel balanceLabel = LNLabel.createText(DE("Soll ist ungleich Haben."));
    private final LNLabel footerLabel = LNLabel.createEmptyText();
    private final LNButton okButton = new LNButton(DE("OK"));
    private final LNButton printButton = LNButton.createButton(DE("Drucken"), Symbol.PRINT_16, true);
    private final LNButton expandAllButton = new LNButton(DE("Alle Ebenen aufklappen"));
    private final DefaultLNTabbedPaneModel tabbedPaneModel = new DefaultLNTabbedPaneModel();
    private final LNTabbedPane tabbedPane = new LNTabbedPane(tabbedPaneModel);
    private final AppFrameViewConfig viewConfig;
    private final UIContext uiContext;

    private final CreditDebitDifferenceContainer container;

    /**
     * The owner window comes from the UI container and may be null (getXWindowOrNull); the dialog
     * is non-modal with a minimum size of 800 by 600.
     */
    static void show(
            @NotNull UIContext uiContext,
            @NotNull Data footerData,
            CreditDebitDifferenceContainer container,
            AppFrameViewConfig viewConfig) {
        ImportConfigurationErrorDialog dialog = new ImportConfigurationErrorDialog(uiContext, footerData, container, viewConfig);
        DialogBuilder
                .forSimple(uiContext)
                .owner(uiContext.getUiContainer().getXWindowOrNull())
                .content(dialog.panel)
                .notModal()
                .title(DE("Datenimport speichern"))
                .minimumSize(800, 600)
                .create()
                .show();
    }

    private ImportConfigurationErrorDialog(
            UIContext uiContext,
            @NotNull Data footerData,
            CreditDebitDifferenceContainer container,
            AppFrameViewConfig viewConfig) {
        this.uiContext = uiContext;

        messageLabel.setText(DE("Das Hauptbuch enth\u00e4lt unvollst\u00e4ndige Buchungss\u00e4tze. Der Import kann nicht ausgef\u00fchrt werden."));

        // The container must be assigned before buildLayout runs, because buildLayout and the tab
        // tree models read it; a null container fails with a NullPointerException at
        // getGeneralLedgerModel.
        this.container = container;
        this.viewConfig = viewConfig;

        buildLayout(footerData);
    }

    private void buildLayout(@NotNull Data footerData) {
        // Tab order is fixed: the general ledger comes first, then each sub-ledger model, then
        // each statistic model, each group in the iteration order of its map's values; an empty
        // map adds no tabs.
        CreditDebitDifferenceContainer.Model generalLedgerModel = container.getGeneralLedgerModel();

        tabbedPaneModel.addTab(createTab(generalLedgerModel), generalLedgerModel.getName());

        container.getSubLedgerModelsMap().values().forEach(
                model -> tabbedPaneModel.addTab(createTab(model), model.getName(), Symbol.NIL, Text.NIL)
        );

        container.getStatisticModelsMap().values().forEach(
                model -> tabbedPaneModel.addTab(createTab(model), model.getName(), Symbol.NIL, Text.NIL)
        );

        // A 20-pixel empty bottom border separates the balance line from the footer text below it.
        balanceLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));
        messageLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        footerLabel.setText(footerData);

        // One-column grid with message, balance note and footer on rows 0 to 2 and the tabs on row
        // 3; only column 0 and row 3 take spare space, so resizing grows the tab area.
        FormPanel messagePanel = new FormPanel(true);
        messagePanel.add(0, 0, messageLabel, FormPanel.CENTER);
        messagePanel.add(0, 1, balanceLabel, FormPanel.CENTER);
        messagePanel.add(0, 2, footerLabel, FormPanel.WEST);
        messagePanel.add(0, 3, tabbedPane, FormPanel.BOTH_FILL);
        messagePanel.addColToFillIfSpaceAvailable(0);
        messagePanel.addRowToFillIfSpaceAvailable(3);

        printButton.addActionListener(event -> print());
        expandAllButton.addActionListener(event -> expandAll());
        // OK looks up the enclosing dialog from the panel at click time, so it needs the panel to
        // already sit inside the dialog created by show.
        okButton.addActionListener(event -> LNSwingUtilities.getXDialogAncestor(panel).cancel());

        LNPanel buttonPanel = new LNPanel();
        HorizontalFormFlowLayout buttonLayout = HorizontalFormFlowLayout.createEmbeddedDefault(buttonPanel);

        buttonLayout.addFillableColumn(printButton, HorizontalFormFlowLayout.EAST);
        buttonLayout.addColumn(expandAllButton);
        buttonLayout.addColumn(okButton);

        // messagePanel is the row that fills the vertical space, and the button panel stays below
        // it.
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createDefault(panel);
        layout.addFillableRow(messagePanel);
        layout.addRow(buttonPanel);
        layout.setCrunchableRow(messagePanel, 0);
    }

    /**
     * Each tab is a panel whose only child, at index 0, is the tree table; expandAll and print
     * depend on this when they cast getComponent(0). Hiding the root makes its children the
     * top-level rows, and the panel copies the table's background so the empty area below the rows
     * matches it.
     */
    private JComponent createTab(CreditDebitDifferenceContainer.Model model) {
        BalanceTreeTableModel treeTableModel = new BalanceTreeTableModel(model.getRoot());
        LNTreeTable treeTable = new LNTreeTable(treeTableModel, new BalanceTreeFormatModel());
        treeTable.setRootVisible(false);
        treeTable.setRenderOuterCellBorder(false);

        LNPanel tab = new LNPanel(new BorderLayout());
        tab.setBackground(treeTable.getBackground());
        tab.add(treeTable, BorderLayout.CENTER);

        return tab;
    }

    /**
     * Acts only on the selected tab, casting its component 0 back to the LNTreeTable added by
     * createTab.
     */
    private void expandAll() {
        LNTreeTable treeTable = (LNTreeTable) ((java.awt.Container) tabbedPane.getCurrentTab()).getComponent(0);
        treeTable.expandAll();
    }

    /**
     * Prints only the selected tab's table, with no header because getHeader returns null; a new
     * handler is built on each click and shown in a print preview owned by the panel's window.
     */
    private void print() {
        final LNTreeTable treeTable = (LNTreeTable) ((java.awt.Container) tabbedPane.getCurrentTab()).getComponent(0);

        AbstractAppFrameViewConfigScalablePrintHandler printHandler = new AbstractAppFrameViewConfigScalablePrintHandler(printingKey, viewConfig) {
            @Override
            public PrintableComponent getPrintableComponent() {
                return treeTable;
            }

            @Override
            public HeaderFooter getHeader() {
                return null;
            }
        };
        PrintService.showPrintPreviewDialog(panel.getXWindow(), uiContext, printHandler);
    }

    /**
     * Column 0 gets an adjusting weight of 1.0 and column 1 a width of 80.
     */
    private static class BalanceTreeFormatModel extends NodeFormatModel {
        private BalanceTreeFormatModel() {
            setColumnAdjustingWeight(0, 1.0);
            setColumnWidth(1, 80);
        }
    }

    /**
     * Not static because getColumnLabel reads the outer container's financial area name. Every
     * nodeId is cast to TreeDataNode, so callers must pass nodes from the tree given to the
     * constructor.
     */
    private class BalanceTreeTableModel extends AbstractLNTreeTableViewModel {
        BalanceTreeTableModel(TreeDataNode root) {
            super(root);
        }

        @Override
        public Object getParent(Object nodeId) {
            TreeDataNode node = (TreeDataNode) nodeId;
            return node.getParent();
        }

        @Override
        public Object getChild(Object nodeId, int index) {
            TreeDataNode node = (TreeDataNode) nodeId;
            return node.getChild(index);
        }

        @Override
        public int getChildCount(Object nodeId) {
            TreeDataNode node = (TreeDataNode) nodeId;
            return node.getChildCount();
        }

        @Override
        public int getIndexOfChild(Object parentId, Object childId) {
            TreeDataNode parent = (TreeDataNode) parentId;
            TreeDataNode child = (TreeDataNode) childId;
            return parent.getIndexOfChild(child);
        }

        @Override
        public boolean isLeaf(Object nodeId) {
            // Leaf status follows from the child count alone.
            return getChildCount(nodeId) == 0;
        }

        /**
         * Column 0 returns the node itself; column 1, and any higher index, returns the node's
         * "defaultUserObject" value.
         */
        @Override
        public Object getDataItem(Object nodeId, int columnIndex) {
            if (columnIndex == 0) {
                return nodeId;
            } else {
                TreeDataNode userData = (TreeDataNode) nodeId;
                return userData.getUserObject("defaultUserObject");
            }
        }

        @Override
        protected boolean setDataItem(Object nodeId, int columnIndex, Object value) {
            // The table is read-only; any attempt to set a value throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public int getColumnLabelRowCount() {
            return 1;
        }

        /**
         * The label depends on row only, not on index: row 0 joins the text Buchungskreis and the
         * financial area name with a space through the "%1 %2" template, and any other row gets
         * Wert.
         */
        @Override
        public Object getColumnLabel(int index, int row) {
            if (row == 0) {
                return textGlobal("%1 %2").param("%1", DE("Buchungskreis"))
                        .param("%2", Text.safeValueOf(container.getFinancialAreaName())).build();
            } else {
                return DE("Wert");
            }
        }

        @Override
        public int getColumnLabelSpanning(int index, int row) {
            return 1;
        }
    }
}
