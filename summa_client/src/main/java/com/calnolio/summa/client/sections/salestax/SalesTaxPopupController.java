/*
 * Builds the right-click menu for the sales tax journal tree. fillUserActionList adds a New
 * submenu on the journal folder root, then cut, copy, hyperlink copy, paste, sort, delete and
 * rename, and a transfer action for sales tax nodes. The nested MySelection decides for each node
 * whether an action is enabled, from node type, whether the journal time level is closed, and the
 * counter-booking-rules create permission; isTimeLevelEditable sets access permission separately.
 * Sort, paste and transfer run in nested action classes that call SalesTaxServlet with the object
 * ids of the root's financial area and time level, so the tree view model's root must be a
 * JournalFolderRootTreeDataNode.
 */
package com.calnolio.summa.client.sections.salestax;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.SortingDialogCreator;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.HierarchyElementPopupController;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.tree.IdentifiableViewArrayClipboardContent;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.SalesTaxServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.JournalFolderRootTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SalesTaxPopupController extends HierarchyElementPopupController<SalesTaxPopupController.MySelection> {

    /**
     * Package-private; SalesTaxSection creates it with its journal tree view model, whose root
     * getJournalRoot later casts.
     */
    SalesTaxPopupController(UIContext uiContext, AbstractLNTreeTableViewModel model) {
        super(uiContext, model);
    }

    @Nullable
    @Override
    protected SalesTaxPopupController.MySelection createUserActionSelection(LNTreeTableContext context) {
        // Wraps the tree table's current selection so the checks overridden in MySelection decide
        // which actions are enabled.
        return new MySelection(context.getSelection());
    }

    @Override
    protected void fillUserActionList(UserActionList list, LNTreeTableContext context, SalesTaxPopupController.MySelection selection) {
        TreeDataNode contextNode = selection.getCurrentNode();
        // The New submenu is offered only for a single-cell selection on the journal root; a
        // multi-cell selection or a sales tax node gets only the selection actions.
        if (!selection.isMultiCellSelection() && selection.isJournalFolderRoot(contextNode)) {
            addNewMenu(list);
        }
        addSelectionActions(list, selection);
    }

    private void addNewMenu(UserActionList list) {
        final ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) getUIContext().getAppFrameViewConfig();
        // Reads the time level from the app frame config's journal time level, whereas
        // isTimeLevelEditable reads it from the tree root; both look it up by object id through
        // DimensionAccess.
        TimeLevelTreeDataNode timeLevel = DimensionAccess.getInstance().getTimeLevel(appFrameViewConfig.getJournalTimeLevel().getObjectID());

        // Each of the three early returns adds nothing, so the New submenu and its separator are
        // hidden, not disabled, when the time level is missing or closed or a permission is
        // lacking.
        if (timeLevel == null || timeLevel.isClosed()) {
            return;
        }

        if (!SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(timeLevel.getObjectID(), true))) {
            return;
        }

        if (!SecurityManager.current().hasPermission(SummaPermissions.CounterBookingRulesPermissions.CREATE_COUNTER_BOOKING_RULES)) {
            return;
        }

        final UserActionList newMenu = new UserActionList(UIText.DE("Neu"), LNKeyStroke.NEW);
        newMenu.add(SalesTaxCreateAction.createForPopup(getUIContext(), getJournalRoot()));
        list.addChildren(newMenu);
        // The separator is added only together with the New submenu, so it never stands at the top
        // of an otherwise empty menu.
        list.addSeparator();
    }

    /**
     * Adds actions in a fixed menu order; cut and copy are always added, while each other helper
     * skips its action unless the current node is the root or a sales tax node, so the menu
     * differs by node type.
     */
    private void addSelectionActions(UserActionList list, MySelection selection) {
        addCutAction(list, selection);
        addCopyAction(list, selection);
        addCopyHyperlinkAction(list, selection);
        addPasteAction(list, selection);
        addSortAction(list, selection);
        addDeleteAction(list, selection);
        list.addSeparator();
        addRenameAction(list, selection);

        // The separator sits inside the same branch as the transfer action, so it appears only
        // when that action does.
        if (selection.isSalesTaxNode(selection.getCurrentNode())) {
            list.addSeparator();
            addTransferConfigAction(list, selection);
        }
    }

    private void addTransferConfigAction(UserActionList list, MySelection selection) {
        UserAction transferAction;
        final TreeDataNode[] selectedNodes = selection.getSelectedNodes();
        final JournalFolderRootTreeDataNode journalRoot = getJournalRoot();
        // Only selected nodes whose delegate class marks them as sales tax are passed on, so a
        // mixed selection hands over just those; being a set, it drops duplicates and keeps no
        // order.
        final Set<TreeDataNode> nodes = Arrays.stream(selectedNodes).filter(selection::isSalesTaxNode).collect(Collectors.toSet());
        transferAction = new TransferSalesTaxConfigsAction(nodes, journalRoot, getUIContext());
        // Access permission follows the time level and permissions, while the enabled flag
        // requires every selected node to be a SalesTaxTreeDataNode; the two flags are set
        // independently.
        transferAction.setAccessPermitted(isTimeLevelEditable());
        transferAction.setEnabled(selection.allSelectedAreSalesTax());
        list.add(transferAction);
    }


    private void addRenameAction(UserActionList list, MySelection selection) {
        if (selection.isSalesTaxNode(selection.getCurrentNode())) {
            // Renames only the current node, not the whole selection.
            final UserAction renameAction = new SarahUserActions.RenameUserAction(getUIContext(), selection.getCurrentNode(), UIText.DE("Umbenennen"));
            renameAction.setAccessPermitted(isTimeLevelEditable());
            renameAction.setEnabled(selection.isRenameActionEnabled());
            list.add(renameAction);
        }
    }

    private void addDeleteAction(UserActionList list, MySelection selection) {
        //Delete menu item
        if (selection.isSalesTaxNode(selection.getCurrentNode())) {
            // Acts on all selected nodes, not just the current one; its enabled state comes from
            // the selection's delete check.
            final UserAction deleteProfitCenterAction = new SarahUserActions.DeleteAllUserAction(getUIContext(), Arrays.asList(selection.getSelectedNodes()));
            deleteProfitCenterAction.setAccessPermitted(isTimeLevelEditable());
            deleteProfitCenterAction.setEnabled(selection.isDeleteActionEnabled());
            list.add(deleteProfitCenterAction);
        }
    }

    /**
     * Reorders the entries directly below the journal root through a sorting dialog and writes the
     * chosen order to the server.
     */
    private static final class SortSalesTaxChildrenAction extends SarahUserActions.SortChildrenUserAction {
        private final JournalFolderRootTreeDataNode journalRoot;

        SortSalesTaxChildrenAction(UIContext uiContext, JournalFolderRootTreeDataNode journalRoot, boolean alphabeticallySorting, boolean alwaysAlphabeticallySorting) {
            super(uiContext, journalRoot, alphabeticallySorting, alwaysAlphabeticallySorting);
            this.journalRoot = journalRoot;
            // With zero or one child there is nothing to reorder, so the action starts disabled;
            // addSortAction later overwrites this flag with the selection's sort check.
            setEnabled(journalRoot.getChildCount() > 1);
        }

        @Override
        protected void doExecute(ActionEvent e) {
            try {
                // The children are read from the server for the root's financial area and time
                // level rather than taken from the tree nodes.
                List list = ServletAccess.get(SalesTaxServlet.class)
                        .readChildrenList(journalRoot.getFinancialArea().getObjectID(), journalRoot.getTimeLevel().getObjectID());
                // Always-alphabetical sorting is offered as unavailable, yet its checkbox state is
                // still read back from the result map below.
                ResultMap resultMap = new SortingDialogCreator.Builder()
                        .setUiContext(getUIContext())
                        .setAlwaysAlphabeticallySortingAvailable(false)
                        .setTitle(getName())
                        .setAlwaysAlphabeticallySortingActive(sortChildren, comparator)
                        .setElements(list)
                        .show();

                // Cancelling makes no server call and leaves the order unchanged.
                if (resultMap.wasDialogCanceled()) return;

                // Only a manual order is written: the sorted children go through stripAll to
                // executeWritingSort, and an active always-alphabetical flag raises
                // IllegalStateException instead.
                if (!(boolean) resultMap.get("isAlwaysAlphabeticallySortingActive")) {
                    SalesTaxServlet salesTaxServlet = ServletAccess.get(SalesTaxServlet.class);
                    salesTaxServlet.executeWritingSort(journalRoot.getFinancialArea().getObjectID(),
                            journalRoot.getTimeLevel().getObjectID(),
                            stripAll((List) resultMap.get("sortedChildren")));
                } else {
                    throw new IllegalStateException("Alphabetic-sorting-checkbox not supported here, should always be false!");
                }
            } catch (ServerAccessException ex) {
                // Server errors are shown in a message and not rethrown, so the action simply
                // ends.
                ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
            }
        }
    }

    private void addSortAction(UserActionList list, MySelection selection) {
        // Sorting is offered only when the journal root is the current node.
        if (selection.isJournalFolderRoot(selection.getCurrentNode())) {
            final JournalFolderRootTreeDataNode root = getJournalRoot();
            //sort action
            final SortSalesTaxChildrenAction sortAction = new SortSalesTaxChildrenAction(getUIContext(), root, false, false);
            sortAction.setEnabled(selection.isSortActionEnabled());
            sortAction.setAccessPermitted(isTimeLevelEditable());
            list.add(sortAction);
        }
    }

    /**
     * Pastes clipboard elements under the journal root through the sales tax servlet, as a copy or
     * a move depending on the clipboard content.
     */
    private static final class PasteSalesTaxElementsAction extends SarahUserActions.PasteAllUserAction {

        private final JournalFolderRootTreeDataNode journalRoot;

        private PasteSalesTaxElementsAction(UIContext uiContext, JournalFolderRootTreeDataNode selectedNode) {
            super(uiContext, selectedNode);
            this.journalRoot = selectedNode;
        }

        @Override
        protected void doExecute(ActionEvent e) {
            // If fromClipboard returns null, nothing is pasted and no server call is made.
            @Nullable final IdentifiableViewArrayClipboardContent clipboardContent = IdentifiableViewArrayClipboardContent.fromClipboard();
            if (clipboardContent != null) {
                pasteContent(false, clipboardContent);
            }
        }

        @NotNull
        private Data buildProgressTitle(IdentifiableView[] data, boolean copy) {
            // Chooses one of four texts: copy or move, and for exactly one element its name,
            // otherwise the count; e.g. moving three elements fills 3 into the move text.
            return copy
                    ? ((data.length == 1)
                    ? UIText.textDE("Kopieren von Element '%1'...").param("%1", data[0].getNameData()).build()
                    : UIText.textDE("Kopieren von %1 gewählten Elementen...").param("%1", data.length).build())
                    : ((data.length == 1)
                    ? UIText.textDE("Verschieben von Element '%1'...").param("%1", data[0].getNameData()).build()
                    : UIText.textDE("Verschieben von %1 gewählten Elemente...").param("%1", data.length).build());
        }

        /**
         * doChange starts false; if the server answers with error code
         * FolderElementCopyAskForChange and the user confirms, the same content is pasted again
         * with doChange true, and a refusal ends the paste with no change.
         */
        private void pasteContent(boolean doChange, IdentifiableViewArrayClipboardContent content) {
            try {
                // Runs the servlet call behind a please-wait dialog titled with the progress text,
                // passing the elements, the financial area and time level ids, doChange and the
                // copy flag.
                ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(), buildProgressTitle(content.getArray(), content.isCopy()),
                        (ServerAccessRunnable) () -> ServletAccess.get(SalesTaxServlet.class).executeWritingPasteSalesTaxElements(content.getArray(), journalRoot.getFinancialArea().getObjectID(),
                                journalRoot.getTimeLevel().getObjectID(), doChange, content.isCopy())
                );
                // After a successful move the clipboard is replaced with string content; a copy
                // leaves the clipboard as it was.
                if (!content.isCopy()) {
                    content.stringToClipboard();
                }
            } catch (ServerAccessException exc) {
                if ("FolderElementCopyAskForChange".equals(exc.getErrorCode())) {
                    boolean option = LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(),
                            UIText.DE("Bitte best\u00e4tigen"), LNException.getMessageDataFrom(exc));
                    if (option) {
                        pasteContent(true, content);
                    }
                } else {
                    // Any other server error is shown in an error dialog that reuses the progress
                    // text as its title.
                    LNOptionPane.showErrorMessage(getUIContext().getXWindow(), buildProgressTitle(content.getArray(), content.isCopy()), LNException.getMessageDataFrom(exc));
                }
            } catch (Exception exc) {
                // Other exceptions are shown in an exception dialog and then rethrown to the
                // caller.
                LNExceptionDialogCreator.newDialog(getUIContext())
                        .withTitle(getName())
                        .withMessage(LNException.getMessageDataFrom(exc))
                        .withThrowable(exc)
                        .show();
                throw exc;
            }
        }
    }

    private void addPasteAction(UserActionList list, MySelection selection) {
        // Paste is added only when the journal root is the current node; its enabled state comes
        // from the selection's paste check.
        if (!selection.isJournalFolderRoot(selection.getCurrentNode())) {
            return;
        }
        final JournalFolderRootTreeDataNode journalRoot = getJournalRoot();
        final UserAction pasteElementsAction = new PasteSalesTaxElementsAction(getUIContext(), journalRoot);
        pasteElementsAction.setEnabled(selection.isPasteActionEnabled());
        list.add(pasteElementsAction);
    }

    private void addCopyHyperlinkAction(UserActionList list, MySelection selection) {
        // Hyperlink copy is added only for a sales tax node, because isCopyableAsHyperlink accepts
        // every node.
        if (selection.isSalesTaxNode(selection.getCurrentNode())) {
            final UserAction copyAllAsHyperLinkUserAction = new SarahUserActions.CopyAllAsHyperLinkUserAction(getUIContext(), Arrays.asList(selection.getSelectedNodes()));
            copyAllAsHyperLinkUserAction.setEnabled(selection.isCopyAsHyperlinkActionEnabled());
            list.add(copyAllAsHyperLinkUserAction);
        }
    }

    private void addCopyAction(UserActionList list, MySelection selection) {
        // Copy is always added and is disabled rather than hidden when the selection's copy check
        // fails.
        final UserAction copyAllUserAction = new SarahUserActions.CopyAllUserAction(getUIContext(), Arrays.asList(selection.getSelectedNodes()));
        copyAllUserAction.setEnabled(selection.isCopyActionEnabled());
        list.add(copyAllUserAction);
    }

    private void addCutAction(UserActionList list, MySelection selection) {
        // The controller itself is passed to the cut action along with all selected nodes.
        final UserAction cutAllUserAction = new SarahUserActions.CutAllUserAction(getUIContext(), this, Arrays.asList(selection.getSelectedNodes()));
        cutAllUserAction.setAccessPermitted(isTimeLevelEditable());
        cutAllUserAction.setEnabled(selection.isCutActionEnabled());
        list.add(cutAllUserAction);
    }

    /**
     * True only if the root's time level exists and is open and both the time-level permission and
     * the create permission are granted, the same checks addNewMenu makes with the time level read
     * from the tree root.
     */
    private boolean isTimeLevelEditable() {
        final JournalFolderRootTreeDataNode journalRoot = getJournalRoot();
        TimeLevelTreeDataNode timeLevel = DimensionAccess.getInstance().getTimeLevel(journalRoot.getTimeLevel().getObjectID());
        return !(timeLevel == null || timeLevel.isClosed() || !SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(timeLevel.getObjectID(), true))
                || !SecurityManager.current().hasPermission(SummaPermissions.CounterBookingRulesPermissions.CREATE_COUNTER_BOOKING_RULES));
    }

    /**
     * Throws ClassCastException if the tree model's root is not a JournalFolderRootTreeDataNode.
     */
    private JournalFolderRootTreeDataNode getJournalRoot() {
        return (JournalFolderRootTreeDataNode) getTreeViewModel().getRoot();
    }

    /**
     * An inner, non-static class, so isTimeLevelClosed can reach the enclosing controller's tree
     * view model.
     */
    public class MySelection extends TreeDataNodeSelection {

        public MySelection(LNTreeTableSelection selection) {
            super(selection);
        }

        @Override
        protected boolean isNewActionable(TreeDataNode currentNode) {
            // New applies only to the journal folder root.
            return currentNode instanceof JournalFolderRootTreeDataNode;
        }

        @Override
        public boolean isSortActionEnabled() {
            // Sorting needs the create permission in addition to the base class's check.
            return super.isSortActionEnabled()
                    && SecurityManager.current().hasPermission(SummaPermissions.CounterBookingRulesPermissions.CREATE_COUNTER_BOOKING_RULES);
        }

        @Override
        protected boolean isCuttable(TreeDataNode node) {
            // Cut, delete and rename share one rule: a sales tax node, an open time level and the
            // create permission; copy drops the time-level test, so copying still works in a
            // closed period.
            return isSalesTaxNodeSelectable(node)
                    && !isTimeLevelClosed()
                    && SecurityManager.current().hasPermission(SummaPermissions.CounterBookingRulesPermissions.CREATE_COUNTER_BOOKING_RULES);
        }

        @Override
        protected boolean isDeletable(TreeDataNode node) {
            return isSalesTaxNodeSelectable(node)
                    && !isTimeLevelClosed()
                    && SecurityManager.current().hasPermission(SummaPermissions.CounterBookingRulesPermissions.CREATE_COUNTER_BOOKING_RULES);
        }

        @Override
        protected boolean isCopyable(TreeDataNode node) {
            return isSalesTaxNodeSelectable(node)
                    && SecurityManager.current().hasPermission(SummaPermissions.CounterBookingRulesPermissions.CREATE_COUNTER_BOOKING_RULES);
        }

        @Override
        protected boolean isCopyableAsHyperlink(TreeDataNode node) {
            // Accepts every node; visibility is limited by addCopyHyperlinkAction instead.
            return true;
        }

        @Override
        protected boolean isRenamable(TreeDataNode node) {
            return isSalesTaxNodeSelectable(node)
                    && !isTimeLevelClosed()
                    && SecurityManager.current().hasPermission(SummaPermissions.CounterBookingRulesPermissions.CREATE_COUNTER_BOOKING_RULES);
        }

        @Override
        protected boolean isPastable(TreeDataNode node, TreeDataNode selectedNode, byte mode) {
            // 4801 is the object id of the synthetic sales tax folder root
            if (!isJournalFolderRoot(node) ||
                    selectedNode.getObjectID() == 4801L) {
                return false;
            }
            if (isTimeLevelClosed()) {
                return false;
            }
            return isSalesTaxNode(selectedNode)
                    && SecurityManager.current().hasPermission(SummaPermissions.CounterBookingRulesPermissions.CREATE_COUNTER_BOOKING_RULES);
        }

        /**
         * Selectability here means only being a sales tax node.
         */
        private boolean isSalesTaxNodeSelectable(TreeDataNode node) {
            return isSalesTaxNode(node);
        }

        /**
         * Looks up the root's time level on every call; a time level that cannot be found counts
         * as closed, which disables cut, delete, rename and paste.
         */
        private boolean isTimeLevelClosed() {
            final JournalFolderRootTreeDataNode journalRoot = (JournalFolderRootTreeDataNode) SalesTaxPopupController.this.getTreeViewModel().getRoot();
            TimeLevelTreeDataNode timeLevel = DimensionAccess.getInstance().getTimeLevel(journalRoot.getTimeLevel().getObjectID());
            return (timeLevel == null || timeLevel.isClosed());
        }

        boolean isJournalFolderRoot(TreeDataNode node) {
            return node instanceof JournalFolderRootTreeDataNode;
        }

        boolean isSalesTaxNode(TreeDataNode node) {
            // Recognises sales tax nodes by delegate class name rather than by Java type; a null
            // node gives false.
            return node != null && Util.equals("com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.PersistentSalesTax", node.getDelegateClass());
        }

        /**
         * Checks the SalesTaxTreeDataNode type instead of the delegate class name; an empty
         * selection returns true.
         */
        boolean allSelectedAreSalesTax() {
            for (TreeDataNode treeNode : this.getSelectedNodes()) {
                if (!(treeNode instanceof SalesTaxTreeDataNode)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Menu entry that hands the chosen sales tax nodes to a transfer action for the root's time
     * level and financial area.
     */
    private final static class TransferSalesTaxConfigsAction extends ClientUserAction {

        private final Set<TreeDataNode> nodes;
        private final JournalFolderRootTreeDataNode journalRoot;

        private TransferSalesTaxConfigsAction(@NotNull Set<TreeDataNode> nodes, @NotNull JournalFolderRootTreeDataNode journalRoot, @NotNull UIContext uiContext) {
            // The label uses the singular text for one node and the count text otherwise; e.g.
            // three nodes fill 3 into the plural text.
            super(uiContext, UIText.iif(nodes.size() == 1)
                    .thenDE("Umsatz-/Vorsteuerkonfiguration in andere Journale übernehmen")
                    .otherwise("%1 Umsatz-/Vorsteuerkonfigurationen in andere Journale übernehmen")
                    .param("%1", nodes.size())
                    .build());
            this.nodes = nodes;
            this.journalRoot = journalRoot;
        }

        @Override
        protected void doExecute(ActionEvent e) {
            // Builds the transfer action for the stored nodes and fires it at once with the same
            // event.
            SalesTaxConfigsTransferAction.createForNodes(getTimeLevel4(), getFinancialArea(), nodes, getUIContext()).actionPerformed(e);
        }

        private TimeLevelTreeDataNode getTimeLevel4() {
            return journalRoot.getTimeLevel();
        }

        private FinancialAreaTreeDataNode getFinancialArea() {
            return journalRoot.getFinancialArea();
        }
    }
}
