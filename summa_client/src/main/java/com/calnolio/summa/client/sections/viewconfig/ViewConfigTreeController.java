package com.calnolio.summa.client.sections.viewconfig;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.misc.HierarchyFolderElementPopupController;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialViewServlet;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfigNode;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;

import java.awt.event.ActionEvent;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * Popup controller for the view config tree in the config view config section.
 */
class ViewConfigTreeController extends HierarchyFolderElementPopupController {

    /**
     * Constructor.
     *
     * @param treeModel the viewconfig explorer tree model
     * @param uiContext the UI context
     */
    ViewConfigTreeController(final ExplorerTreeViewModel treeModel,
            final UIContext uiContext) {
        super(uiContext, treeModel);
    }

    /**
     * {@inheritDoc}
     */
    protected TreeDataNodeSelection getTreeDataNodeSelection(final LNTreeTableContext context) {
        // Wraps the table selection so the rename, new, cut, copy and paste rules of
        // ViewConfigNodeSelection apply to this tree.
        return new ViewConfigNodeSelection(context.getSelection());
    }

    /**
     * {@inheritDoc}
     */
    protected void addUserActionsToFolderNewList(final UserActionList userActionList,
            final FolderTreeDataNode folderNode, final TreeDataNodeSelection selection) {
        final NewViewConfigAction newViewConfigAction = new NewViewConfigAction(getUIContext(), folderNode);
        // The permission is computed once, from the selection at the time the popup list is built.
        newViewConfigAction.setAccessPermitted(isElementEditingPermitted(selection));
        userActionList.add(newViewConfigAction);
    }

    /**
     * Retrieves whether the currently selected element can be modified by the current user.
     *
     * @param selection the selection in the tree
     * @return if the element selected may be edited by the current user
     */
    protected boolean isElementEditingPermitted(@NotNull final TreeDataNodeSelection selection) {
        // Requires a selection with a current node; there is no null check.
        final TreeDataNode node = selection.getCurrentNode();

        // the node with the reserved id -3 is never editable
        if (node.getObjectID() == -3L) {
            return false;
        }

        // Nodes that are neither view configs nor folders count as non-public, so any user may
        // edit them.
        boolean isPublic = false;
        if (node instanceof FinancialViewConfigNode) {
            final FinancialViewConfigNode financialViewConfigNode = (FinancialViewConfigNode)node;
            isPublic = financialViewConfigNode.isPublic();
        } else if (node instanceof FolderTreeDataNode) {
            try {
                // Folders carry no public flag on the client, so each call asks the server, one
                // round trip every time this check runs.
                final FinancialViewServlet servlet = ServletAccess.get(FinancialViewServlet.class);
                isPublic = servlet.readIsPublic(node.getObjectID());
            } catch (ServerAccessException e) {
                // If the server read fails, the error is shown and the folder is treated as
                // public, so editing needs the public-edit permission.
                ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
                isPublic = true;
            }
        }
        // Non-public elements are always editable; public ones need
        // EDIT_PUBLIC_FINANCIAL_VIEW_CONFIGS.
        return !isPublic || com.calnolio.permission.SecurityManager.current().hasPermission(
                SummaPermissions.EDIT_PUBLIC_FINANCIAL_VIEW_CONFIGS);
    }

    /**
     * UserAction for creating a new financial view.
     */
    static class NewViewConfigAction extends ClientUserAction {

        /**
         * The node to create the view under.
         */
        private TreeDataNode node;

        /**
         * Constructor.
         *
         * @param uiContext the UI context
         * @param node the node to create the view config under
         */
        NewViewConfigAction(final UIContext uiContext, final TreeDataNode node) {
            super(uiContext, UIText.DE("Ansicht"), Symbol.CONFIG_16);
            this.node = node;
        }

        protected void doExecute(final ActionEvent actionEvent) {
            // show a dialog prompting for the view name
            final Name name = AbstractNewElementOKCancelDialogCreator.showDialogForNewName(
                    getUIContext(), UIText.DE("Ansicht"));

            // A NIL name means the dialog was cancelled, so nothing is created and the server is
            // not called.
            if (name.isNIL()) {
                // cancel pressed
                return;
            }

            // Starts from the default container, using the legal entity partner query dimension
            // and the placeholder for all transaction currencies.
            final FinancialViewConfig newConfig = FinancialViewConfig.getDefaultContainer(
                    name, DimensionAccess.getInstance().findQueryLegalEntityPartner(),
                    CurrencyClientUtil.findAllTransactionCurrenciesPlaceholder());

            // The value columns get the legal entity partner dimension only when FC1 or FC2 is
            // enabled.
            if (ConsolidatableElementClientUtil.isFC1Enabled() || ConsolidatableElementClientUtil.isFC2Enabled()) {
                // in consolidation mode: enable LE as first LE partner dimension in value columns
                final List<AbstractFinancialViewColumnConfig> valueConfigs = newConfig.getColumnConfigs();
                // The assertion only runs with assertions enabled. The cast below still needs the
                // single default column to be a value column, or it throws ClassCastException.
                assert valueConfigs.size() == 1 : "snh: Column configs should only contain one config!";
                ValueFinancialViewColumnConfig.class.cast(valueConfigs.get(0)).setLegalEntityPartnerDimensionConfig(
                        new ValueFinancialViewColumnConfig.DimensionConfig(
                                FinancialViewConfig.DimensionGridType.FIRST_GRID));
            }
            try {
                final FinancialViewServlet servlet = ServletAccess.get(FinancialViewServlet.class);
                // The new config is created under the folder's object ID. On failure the error is
                // shown and nothing is retried.
                servlet.createFinancialViewConfig(node.getObjectID(), newConfig);
            } catch (ServerAccessException e) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            }
        }
    }

    /**
     * Selection rules for the view config tree. Rename, cut and delete are allowed for every node,
     * and linking as a hyperlink never is.
     */
    private static class ViewConfigNodeSelection extends TreeDataNodeSelection {

        /**
         * Constructor.
         *
         * @param delegateSelection the selection that this selection will be based on
         */
        private ViewConfigNodeSelection(final LNTreeTableSelection delegateSelection) {
            super(delegateSelection);
        }

        /**
         * Checked for every selected node. Indicates whether the supplied node can be renamed by the user.
         *
         * @param node the node selected by the user.
         * @return true, if the node can be renamed by the user.
         */
        protected boolean isRenamable(final TreeDataNode node) {
            return true;
        }

        /**
         * Checked for every selected node. Indicates whether the supplied node can be used as basis of a new
         * tree element by the user (by using the "new" action).
         *
         * @param node the node to test new applicability on
         * @return true, if a new action based on the node may be executed
         */
        protected boolean isNewActionable(final TreeDataNode node) {
            // New elements can only be created under folders, which matches the folder node passed
            // to addUserActionsToFolderNewList.
            return node instanceof FolderTreeDataNode;
        }

        /**
         * Checked for every selected node. Indicates whether the supplied node can be cut out of
         * the tree by the user.
         *
         * @param node the node selected by the user.
         * @return true, if the node can be cut out of the tree.
         */
        protected boolean isCuttable(final TreeDataNode node) {
            return true;
        }

        /**
         * Checked for every selected node. Indicates whether the supplied node can be deleted from
         * the tree by the user.
         *
         * @param node the node selected by the user.
         * @return true, if the node can be deleted from the tree.
         */
        protected boolean isDeletable(final TreeDataNode node) {
            return true;
        }

        /**
         * Checked for every selected node. Indicates whether the supplied node can be copied by
         * the user (through a Copy/Paste action).
         *
         * @param node the node selected by the user.
         * @return true, if the supplied node can be copied to another place in the tree.
         */
        protected boolean isCopyable(final TreeDataNode node) {
            // Top-level nodes, whose parent is the root, and nodes without a parent cannot be
            // copied.
            final TreeDataNode parent = node.getParent();
            return parent != null && !parent.isRoot();
        }

        /**
         * Checked for every selected node, if the tree contains nodes not of the delegate class for which
         * <code>isCopyable</code> was relevant.
         *
         * @param node the node selected by the user.
         * @return true, if the supplied node can be copied in as hyperlink to another place in the tree.
         * @see #isCopyable
         */
        protected boolean isCopyableAsHyperlink(final TreeDataNode node) {
            return false;
        }

        /**
         * Checked for two selected nodes in a tree. Indicates whether the target tree node as second parameter
         * can be modified using a "paste" action, containing the selected elements of the source as clipboard content.
         *
         * @param source      the selected source node.
         * @param target      the selected destination node.
         * @param relativePos the position of the paste relative to the target node
         * @return true, if a paste action is allowed into the target node.
         */
        protected boolean isPastable(final TreeDataNode source, final TreeDataNode target, final byte relativePos) {
            // Only the target's delegate class name is compared as a string; source and
            // relativePos are ignored. Renaming either persistent class changes this result
            // without any compile error.
            return "com.calnolio.summa.database.model.financial.viewconfig.PersistentFinancialViewConfig"
                    .equals(target.getDelegateClass())
                    || "com.calnolio.summa.database.model.financial.viewconfig.PersistentFinancialViewConfigFolder"
                    .equals(target.getDelegateClass());
        }
    }

}
