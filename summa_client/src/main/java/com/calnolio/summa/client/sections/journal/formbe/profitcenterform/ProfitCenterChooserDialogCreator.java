/*
 * Shows a modal OK/Cancel dialog in which the user picks business units or consolidation units
 * from a tree table. showDialog builds the creator, whose constructor lays out a caption and the
 * tree, and registers onCommit as the dialog's commit hook. The commit goes through only when
 * validateSelection accepts the selection; otherwise an error message is shown and the dialog
 * stays open. After the dialog closes, the cancel flag and the selected views are packed into a
 * Result. The node's workspace type decides the tree's data model and every caption and message.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Arrays;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.ui_x.XComponent;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;

public final class ProfitCenterChooserDialogCreator {

    /**
     * Root panel that buildContent fills and that showDialog installs as the dialog content.
     */
    private final LNPanel content = new LNPanel();
    /**
     * Set once in buildContent. It is read by validation and by getSelectedUnits after the dialog
     * closes.
     */
    private LNTreeTable treeTable;
    private final FinancialAreaTreeDataNode node;

    @NotNull
    public static Result showDialog(@NotNull XComponent owner, @NotNull UIContext uiContext,
            @NotNull FinancialAreaTreeDataNode node) {
        XWindow windowOwner = owner.getXWindow();
        ProfitCenterChooserDialogCreator creator = new ProfitCenterChooserDialogCreator(node);
        UIText title;
        if (node.getConsolidatableWorkspaceType() == ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE) {
            title = UIText.DE("Kostenstelle wählen");
        } else {
            title = UIText.DE("Konsolidierungseinheit wählen");
        }
        XOKCancelDialog dialog = DialogBuilder.forOKCancel(uiContext)
                .owner(windowOwner)
                .content(creator.content)
                .title(title)
                .onCommit(creator::onCommit)
                .create();
        dialog.show();
        // The selection is read even when the dialog was canceled. It can be null, see
        // getSelectedUnits.
        return new Result(dialog.isCanceled(), creator.getSelectedUnits());
    }


    private ProfitCenterChooserDialogCreator(FinancialAreaTreeDataNode node) {
        this.node = node;
        buildContent();
    }

    private void buildContent() {
        // The accounting area model is used for accounting area workspaces and the consolidation
        // area model otherwise. Either is combined with the node's object id.
        PartialTreeDataModel dataModel = new PartialTreeDataModel(
                node.getConsolidatableWorkspaceType() == ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE
                        ? DimensionAccess.getInstance().getAccountingAreaDataModel()
                        : DimensionAccess.getInstance().getConsolidationAreaDataModel(),
                node.getObjectID());

        treeTable = new LNTreeTable(new TreeViewModel(dataModel), new NodeFormatModel());
        treeTable.setRenderOuterCellBorder(false);
        // Expands every level so that all units can be picked without opening nodes by hand.
        treeTable.expandAll();

        LNPanel treeTableContainer = new LNPanel();
        treeTableContainer.setBackground(Color.WHITE);
        VerticalFormFlowLayout.createEmbeddedDefault(treeTableContainer).addFillableRow(treeTable);

        // matchesTree decides which usables the panel accepts: the tree table itself, or others
        // only when direct buttons are allowed.
        FormPanel treeTablePanel = new FormPanel(Text.NIL, true, this::matchesTree);
        // Keeps the tree area at least 280 by 280 pixels when the dialog is small.
        treeTablePanel.setMinimumSize(new Dimension(280, 280));
        treeTablePanel.add(0, 0, treeTableContainer, FormAlignment.BOTH_FILL);
        treeTablePanel.addColToFillIfSpaceAvailable(0);
        treeTablePanel.addRowToFillIfSpaceAvailable(0);
        treeTablePanel.setUsable(false);
        treeTablePanel.setBackground(Color.WHITE);

        // create the notice label
        LNLabel infoLabel;
        if (node.getConsolidatableWorkspaceType() == ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE) {
            infoLabel = LNLabel.createCaption(UIText.DE("Bitte wählen Sie Kostenstellen:"));
        } else {
            infoLabel = LNLabel.createCaption(UIText.DE("Bitte wählen Sie Konsolidierungseinheiten:"));
        }
        infoLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        VerticalFormFlowLayout formLayout = VerticalFormFlowLayout.createEmbeddedDefault(content);
        formLayout.addRow(infoLabel);
        // The tree panel takes the spare vertical space, weighted 20.0, and the caption keeps its
        // natural height.
        formLayout.addFillableRow(treeTablePanel, 20.0);

        treeTable.requestFocus();
    }

    /**
     * @param selectedNodes the nodes to check
     *
     * @return <code>false</code>, if any of the given objects is not an identifiable view of a business unit
     * or a consolidation unit; <code>true</code> otherwise
     */
    private boolean areValidSelection(Object[] selectedNodes) {
        // Every node must pass, so an empty array counts as valid. A node fails if it is not an
        // IdentifiableView, has no delegate class, or its delegate class is neither of the two
        // persistent unit classes named below.
        for (Object o : selectedNodes) {
            if (!(o instanceof IdentifiableView)) {
                return false;
            }

            IdentifiableView view = (IdentifiableView) o;
            if (view.getDelegateClass() == null) {
                return false;
            }

            if (!(view.getDelegateClass().equals("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit") ||
                    view.getDelegateClass().equals("com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnit"))) {
                // wrong type
                return false;
            }
        }

        return true;
    }

    // runs the commit action only if the selection is valid
    private void onCommit(Runnable validatedCommitAction) {
        // validateSelection returns true for an invalid selection, so the commit runs only when
        // the selection is valid.
        if (!validateSelection()) {
            validatedCommitAction.run();
        }
    }

    private boolean validateSelection() {
        LNTreeTableSelection selection = treeTable.getSelectionModel().getSelection();
        // A selection counts as invalid if there is none, if it has no focused cell, or if any
        // selected node fails areValidSelection.
        boolean invalidSelection = selection == null
                || selection.getFocusedCell() == null
                || !areValidSelection(selection.getSelectedNodes());
        if (invalidSelection) {
            if (node.getConsolidatableWorkspaceType() == ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE) {
                LNOptionPane.showErrorMessage(content, UIText.DE("Kostenstelle wählen"),
                        UIText.DE("Bitte wählen Sie ausschließlich Kostenstellen!"));
            } else {
                LNOptionPane.showErrorMessage(content, UIText.DE("Konsolidierungseinheiten wählen"),
                        UIText.DE("Bitte wählen Sie ausschließlich Konsolidierungseinheiten!"));
            }
        }
        // The result is inverted: true means the selection was rejected and the error message has
        // already been shown.
        return invalidSelection;
    }

    private boolean matchesTree(Usable usable, boolean allowDirectButton) {
        // Compared by identity, so only this dialog's own tree table is always accepted.
        if (usable == treeTable) {
            return true;
        }
        return allowDirectButton;
    }

    /**
     * Returns null if there is no selection, the selection is empty, or any node is not an
     * IdentifiableView. Otherwise all selected nodes are returned, in selection order.
     */
    private IdentifiableView[] getSelectedUnits() {
        LNTreeTableSelection selection = treeTable.getSelectionModel().getSelection();
        if (selection == null) {
            return null;
        }
        Object[] selectedNodes = selection.getSelectedNodes();
        if (selectedNodes == null || selectedNodes.length == 0) {
            return null;
        }
        if (!Arrays.stream(selectedNodes).allMatch(o -> o instanceof IdentifiableView)) {
            return null;
        }
        return Arrays.stream(selectedNodes)
                .map(o -> (IdentifiableView) o)
                .toArray(IdentifiableView[]::new);
    }

    /**
     * What the dialog returns: the cancel state plus the chosen unit views.
     */
    public static final class Result extends DialogResult {
        private final IdentifiableView[] selectedNodes;

        private Result(boolean isCanceled, IdentifiableView[] selectedNodes) {
            super(isCanceled);
            this.selectedNodes = selectedNodes;
        }

        /**
         * May be null, both after a cancel and when nothing usable was selected.
         */
        public IdentifiableView[] getSelectedNodes() {
            return selectedNodes;
        }
    }

}
