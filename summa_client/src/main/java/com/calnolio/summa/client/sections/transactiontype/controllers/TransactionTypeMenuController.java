/*
 * Builds the context menu for the transaction-type tree and runs the two creation actions it can
 * offer. fillUserActionList receives a MySelection that wraps the table selection and the tree
 * view model, then picks one of two menu layouts based on the current node. Each add method sets
 * an action's access from the current SecurityManager's permissions and its enabled state from
 * MySelection's rules. MySelection classifies nodes by delegate class name or node type, and
 * decides what may be created, deleted, renamed, copied or sorted. The nested New actions open a
 * dialog and send the result to TransactionTypeServlet; on a name clash they ask whether to save
 * anyway or go back to the dialog.
 */
package com.calnolio.summa.client.sections.transactiontype.controllers;

import static com.calnolio.summa.shared.SummaPermissions.TransactionTypePermissions.MODIFY_TRANSACTION_TYPES;
import static com.calnolio.summa.shared.SummaPermissions.TransactionTypePermissions.SHOW_TRANSACTION_TYPES;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.misc.HierarchyElementPopupController;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.sections.transactiontype.dialogs.NewTransactionCategoryDialogCreator;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class is typed on MySelection, so the hook methods below receive the selection this class
 * creates.
 */
public class TransactionTypeMenuController extends HierarchyElementPopupController<TransactionTypeMenuController.MySelection> {

    public TransactionTypeMenuController(AbstractLNTreeTableViewModel treeViewModel, ExplorerContext explorerContext) {
        // The superclass takes the arguments in the opposite order: explorer context first, then
        // view model.
        super(explorerContext, treeViewModel);
    }

    /**
     * Returns the category-creation action only for object ID 1500, the same ID addNodeActions
     * tests. Any other ID gives null, so callers must check the result.
     */
    @Nullable
    public static AbstractUserAction createTransactionCategoryAction(@NotNull UIContext uiContext, long transactionCategoryId) {
        AbstractUserAction ret = null;
        if (1500L == transactionCategoryId) {
            ret = new NewTransactionCategoryAction(uiContext);
        }
        return ret;
    }

    /**
     * A node that is not a group is taken to be a category whose first child, if it has one, is
     * the group the new type goes under.
     */
    @NotNull
    public static AbstractUserAction createTransactionTypeAction(@NotNull UIContext uiContext, @NotNull TreeDataNode categoryGroupNode) {
        TreeDataNode node = categoryGroupNode;
        // A group is used as it is. For example, a category whose first child is group G gives G
        // as the parent, while a childless category stays the parent itself. The first child's
        // kind is not checked.
        if (!MySelection.isGroup(categoryGroupNode) && categoryGroupNode.getChildCount() > 0) {
            node = categoryGroupNode.getChild(0);
        }
        return new NewTransactionTypeAction(uiContext, node);
    }
    
    @Override
    @Nullable
    protected TransactionTypeMenuController.MySelection createUserActionSelection(LNTreeTableContext context) {
        // The view model is passed along so MySelection can find the tree root and count children
        // for sorting.
        return new MySelection(context.getSelection(), getTreeViewModel());
    }

    @Override
    protected void fillUserActionList(UserActionList actionList, LNTreeTableContext context, MySelection selection) {
        TreeDataNode currentNode = selection.getCurrentNode();
        
        // A category with two or more groups, or a transaction type, gets the shorter menu without
        // New, paste or sort. All other nodes get the full menu. getCurrentGroupCount is private
        // to MySelection but reachable here because MySelection is nested in this class.
        if ((MySelection.isCategory(currentNode) && selection.getCurrentGroupCount() > 1) || MySelection.isTransactionType(currentNode)) {
            addMultiSelectionActions(selection, actionList);
        }
        else {
            addNodeActions(selection, actionList, currentNode);
        }
    }
    
    /**
     * Adds cut, copy, copy as hyperlink, delete, a separator and rename, in that order.
     */
    private void addMultiSelectionActions(MySelection selection, UserActionList actionList) {
        addClipboardActions(selection, actionList);
        addDeleteAction(selection, actionList);
        actionList.addSeparator();
        addRenameAction(selection, actionList);
    }

    private void addClipboardActions(MySelection selection, UserActionList actionList) {
        addCutAction(selection, actionList);
        addCopyAction(selection, actionList);
        addCopyAsHyperlinkAction(selection, actionList);
    }

    /**
     * Cut, delete, paste, sort and rename need the modify permission, while copy and copy as
     * hyperlink need only the show permission. The cut action is the only one that is also given
     * this controller.
     */
    private void addCutAction(MySelection selection, UserActionList actionList) {
        UserAction cutAction = new SarahUserActions.CutAllUserAction(getUIContext(), this, Arrays.asList(selection.getSelectedNodes()));
        cutAction.setAccessPermitted(SecurityManager.current().hasPermission(MODIFY_TRANSACTION_TYPES));
        // The enabled state comes from the selection; MySelection.isCuttable answers false for
        // every node.
        cutAction.setEnabled(selection.isCutActionEnabled());
        actionList.add(cutAction);
    }
    
    private void addCopyAction(MySelection selection, UserActionList actionList) {
        UserAction copyAction = new SarahUserActions.CopyAllUserAction(getUIContext(), Arrays.asList(selection.getSelectedNodes()));
        copyAction.setAccessPermitted(SecurityManager.current().hasPermission(SHOW_TRANSACTION_TYPES));
        copyAction.setEnabled(selection.isCopyActionEnabled());
        actionList.add(copyAction);
    }
    
    private void addCopyAsHyperlinkAction(MySelection selection, UserActionList actionList) {
        UserAction copyAsHyperlinkAction = new SarahUserActions.CopyAllAsHyperLinkUserAction(getUIContext(), Arrays.asList(selection.getSelectedNodes()));
        copyAsHyperlinkAction.setAccessPermitted(SecurityManager.current().hasPermission(SHOW_TRANSACTION_TYPES));
        copyAsHyperlinkAction.setEnabled(selection.isCopyAsHyperlinkActionEnabled());
        actionList.add(copyAsHyperlinkAction);
    }
    
    private void addDeleteAction(MySelection selection, UserActionList actionList) {
        UserAction deleteAction = new SarahUserActions.DeleteAllUserAction(getUIContext(), Arrays.asList(selection.getSelectedNodes()));
        deleteAction.setAccessPermitted(SecurityManager.current().hasPermission(MODIFY_TRANSACTION_TYPES));
        deleteAction.setEnabled(selection.isDeleteActionEnabled());
        actionList.add(deleteAction);
    }

    private void addRenameAction(MySelection selection, UserActionList actionList) {
        UserAction renameAction = new SarahUserActions.RenameUserAction(getUIContext(), selection.getCurrentNode());
        renameAction.setAccessPermitted(SecurityManager.current().hasPermission(MODIFY_TRANSACTION_TYPES));
        renameAction.setEnabled(selection.isRenameActionEnabled());
        actionList.add(renameAction);
    }
    
    /**
     * The paste target is the current node; MySelection.isPastable answers false for every node
     * and target.
     */
    private void addPasteAction(MySelection selection, UserActionList actionList, TreeDataNode currentNode) {
        UserAction pasteAction = new SarahUserActions.PasteAllUserAction(getUIContext(), currentNode);
        pasteAction.setAccessPermitted(SecurityManager.current().hasPermission(MODIFY_TRANSACTION_TYPES));
        pasteAction.setEnabled(selection.isPasteActionEnabled());
        actionList.add(pasteAction);
    }
    
    private void addSortAction(MySelection selection, UserActionList actionList, TreeDataNode currentNode) {
        // choose subtree that needs sorting
        // (currentNode contains category for transaction type selection)
        TreeDataNode sortedNode = MySelection.isCategory(currentNode) && currentNode.getChildCount() > 0 ? currentNode.getChild(0) : currentNode;
        UserAction sortAction = new SarahUserActions.SortChildrenUserAction(getUIContext(), sortedNode, false, false);
        sortAction.setAccessPermitted(SecurityManager.current().hasPermission(MODIFY_TRANSACTION_TYPES));
        // Enabled only for a single selected node with more than one child in the view model; see
        // MySelection.isSortActionEnabled.
        sortAction.setEnabled(selection.isSortActionEnabled());
        actionList.add(sortAction);
    }

    /**
     * Same as addRenameAction; this is the rename entry used by the full node menu.
     */
    private void addRenameItemAction(MySelection selection, UserActionList actionList) {
        UserAction renameItemAction = new SarahUserActions.RenameUserAction(getUIContext(), selection.getCurrentNode());
        renameItemAction.setAccessPermitted(SecurityManager.current().hasPermission(MODIFY_TRANSACTION_TYPES));
        renameItemAction.setEnabled(selection.isRenameActionEnabled());
        actionList.add(renameItemAction);
    }
    
    private void addNodeActions(MySelection selection, UserActionList actionList, TreeDataNode currentNode) {
        // The New submenu is added even for a node that matches neither branch below, in which
        // case it stays empty.
        UserActionList newActions = new UserActionList(UIText.DE("Neu"));
        // The node with object ID 1500 gets the category action, enabled by the permission alone.
        if (1500L == currentNode.getObjectID()) {
            AbstractUserAction newTransactionCategoryAction = new TransactionTypeMenuController.NewTransactionCategoryAction(getUIContext());
            newTransactionCategoryAction.setEnabled(SecurityManager.current().hasPermission(MODIFY_TRANSACTION_TYPES));
            newActions.add(newTransactionCategoryAction);
        }
        else if (MySelection.isCategory(currentNode) || MySelection.isGroup(currentNode)) {
            // createTransactionTypeAction resolves a category to its first child, so that child's
            // object ID becomes the new type's parent.
            AbstractUserAction newTransactionTypeAction = createTransactionTypeAction(getUIContext(), currentNode);
            // Needs both the selection's new rule (a group, or a category with exactly one group)
            // and the modify permission.
            newTransactionTypeAction.setEnabled(selection.isNewActionEnabled() && SecurityManager.current().hasPermission(MODIFY_TRANSACTION_TYPES));
            newActions.add(newTransactionTypeAction);
        }
        actionList.addChildren(newActions);
        actionList.addSeparator();

        addClipboardActions(selection, actionList);
        addPasteAction(selection, actionList, currentNode);
        addSortAction(selection, actionList, currentNode);
        addDeleteAction(selection, actionList);
        actionList.addSeparator();
        addRenameItemAction(selection, actionList);
    }
    
    /**
     * A selection wrapper that carries the tree view model, so root and child-count checks go
     * through the model.
     */
    public static final class MySelection extends TreeDataNodeSelection {

        /**
         * Set once in the constructor and read by isRoot and isSortActionEnabled.
         */
        private AbstractLNTreeTableViewModel treeViewModel;
        
        private MySelection(LNTreeTableSelection selection, AbstractLNTreeTableViewModel treeViewModel) {
            super(selection);
            this.treeViewModel = treeViewModel;
        }

        @Override
        protected boolean isNewActionable(TreeDataNode currentNode) {
            // Because && binds before ||, this reads as (a category with exactly one group) or (a
            // group). For example, a category with two groups gives false.
            return isCategory(currentNode) && getCurrentGroupCount() == 1 || isGroup(currentNode);
        }

        @Override
        protected boolean isCuttable(TreeDataNode node) {
            return false;
        }

        @Override
        protected boolean isDeletable(TreeDataNode node) {
            // Only user-defined transaction types and categories whose object ID is not 1510 can
            // be deleted. Groups and all other transaction types never can.
            return isTransactionType(node) && Util.equals("com.calnolio.summa.database.model.businessevent.transactiontype.UserDefinedTransactionType", node.getDelegateClass()) ||
                    isCategory(node) && node.getObjectID() != 1510L;
        }
        
        @Override
        protected boolean isCopyable(TreeDataNode node) {
            return true;
        }

        @Override
        protected boolean isCopyableAsHyperlink(TreeDataNode node) {
            return true;
        }

        @Override
        protected boolean isRenamable(TreeDataNode node) {
            // Every node except the view model's root can be renamed.
            return !isRoot(node);
        }

        @Override
        protected boolean isPastable(TreeDataNode node, TreeDataNode targetNode, byte transferredMode) {
            return false;
        }
        
        private int getCurrentGroupCount() {
            return countGroups(getCurrentNode());
        }

        /**
         * Only direct children are counted, not deeper descendants, so a leaf gives 0.
         */
        private static int countGroups(TreeDataNode node) {
            int count = 0;
            for (int n = 0; n < node.getChildCount(); n++) {
                if (Util.equals("com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup", node.getChild(n).getDelegateClass())) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Transaction types are identified by Java type, while groups and categories below are
         * identified by delegate class name.
         */
        private static boolean isTransactionType(TreeDataNode node) {
            return node instanceof TransactionTypeTreeDataNode;
        }

        private static boolean isGroup(TreeDataNode node) {
            return Util.equals("com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup", node.getDelegateClass());
        }

        private static boolean isCategory(TreeDataNode node) {
            return Util.equals("com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory", node.getDelegateClass());
        }

        @Override
        protected boolean isRoot(Object object) {
            return Util.equals(object, treeViewModel.getRoot());
        }
        
        @Override 
        public boolean isSortActionEnabled() {
            // Needs a single selected node with two or more children in the view model, since one
            // child leaves nothing to reorder.
            return !isMultiNodeSelection() && treeViewModel.getChildCount(getCurrentNode()) > 1; 
        }
    }

    /**
     * Creates a user-defined transaction type under the node given as parentView.
     */
    private static class NewTransactionTypeAction extends ClientUserAction {

        /**
         * Only the parent's object ID is used, and only when saving.
         */
        private final IdentifiableView parentView;

        public NewTransactionTypeAction(UIContext uiContext, IdentifiableView parentView) {
            super(uiContext, UIText.DE("Bewegungsart"));
            // Both New actions use the same NEW accelerator.
            setAccelerator(LNKeyStroke.NEW);
            this.parentView = parentView;
        }

        @Override
        protected void doExecute(ActionEvent event) {
            // Starts with no attribute values. After a refused duplicate name, the dialog reopens
            // with the values entered before.
            showTypeDialog(Collections.<String, Object>emptyMap());
        }

        private void showTypeDialog(Map<String, Object> attributeValueMap) {
            ResultMap params = new AbstractNewElementOKCancelDialogCreator.Builder()
                    .setUiContext(getUIContext())
                    .setTypeText(UIText.DE("Bewegungsart")) //$NON-NLS$
                    .setAttributableDimensionType(AttributableDimensionType.TRANSACTIONTYPE)
                    .setHelpIDDelegate(() -> null) // TODO: add help id?
                    .setAttributeValueMap(attributeValueMap)
                    .createAndShow();
            // Cancelling ends the action without contacting the server.
            if (params.wasDialogCanceled()) {
                return;
            }

            // The dialog result must hold a Name under newElementName and the attribute map under
            // attributeValueMap. The first save does not accept a duplicate name.
            saveTransactionType((Name) params.get("newElementName"),
                    (Map<String, Object>) params.get("attributeValueMap"), false);
        }

        /**
         * showTypeDialog and this method call each other, so the cycle ends only when a save
         * succeeds without a name clash, the dialog is cancelled, or another server error is
         * shown.
         */
        private void saveTransactionType(Name name, Map<String, Object> attributeValueMap, boolean withNameAlreadyUsed) {
            try {
                TransactionTypeServlet servlet = ServletAccess.get(TransactionTypeServlet.class);
                servlet.createUserDefinedTransactionType(parentView.getObjectID(), NameAndAttributes.valueOf(name), withNameAlreadyUsed, attributeValueMap);
            } catch (ServerAccessException e) {
                // On a name clash, the user is asked using the server's message data. Yes saves
                // again allowing the duplicate; no reopens the dialog with the entered attributes,
                // but the entered name is not carried back.
                if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
                    boolean answer = LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(), getName(), e.getMessageData());
                    if (answer) {
                        saveTransactionType(name, attributeValueMap, true);
                    }
                    else {
                        showTypeDialog(attributeValueMap);                        
                    }
                    // Returning here keeps the generic error message from also showing for a clash
                    // already handled.
                    return;
                }
                ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            }
        }
    }

    /**
     * Creates a transaction category without any parent. addNodeActions offers it only on the node
     * with object ID 1500.
     */
    private static class NewTransactionCategoryAction extends ClientUserAction {

        private NewTransactionCategoryAction(UIContext uiContext) {
            // This menu icon differs from the symbol the new category is saved with, which
            // showCategoryDialog sets to a fixed value.
            super(uiContext, UIText.DE("Bewegungsartenkategorie"), Symbol.ACCOUNT_SALDO_END_16);
            setAccelerator(LNKeyStroke.NEW);
        }

        @Override
        protected void doExecute(ActionEvent event) {
            showCategoryDialog(Collections.<String, Object>emptyMap());
        }
        
        private void showCategoryDialog(Map<String, Object> attributeValueMap) {
            ResultMap params = NewTransactionCategoryDialogCreator.showDialog(getUIContext(), UIText.DE("Benutzerdefinierte Bewegungsartenkategorie"), attributeValueMap); //$NON-NLS$

            if (params.wasDialogCanceled()) {
                return;
            }

            // selectedGroupCount is unboxed into saveCategory's int parameter, so the dialog
            // result must contain it, or a NullPointerException is thrown here. Every new category
            // gets the same fixed symbol.
            saveCategory((Name) params.get("newElementName"),
                         (Map<String, Object>) params.get("attributeValueMap"),
                         false, (Integer) params.get("selectedGroupCount"), 
                         Symbol.ACCOUNT_ACCRUAL_YELLOW_16);
        }

        private void saveCategory(Name name, Map<String, Object> attributeValueMap, boolean withNameAlreadyUsed, int groupCount, @NotNull Symbol symbol) {
            try {
                TransactionTypeServlet servlet = ServletAccess.get(TransactionTypeServlet.class);
                // The group count chosen in the dialog is sent to the server together with the
                // category.
                servlet.createTransactionCategory(NameAndAttributes.valueOf(name), withNameAlreadyUsed, groupCount, symbol, attributeValueMap);
            } catch (ServerAccessException e) {
                // The clash handling matches the transaction-type action, except that the message
                // data is read through LNException.getMessageDataFrom and a retry keeps the group
                // count and symbol.
                if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
                    boolean answer = LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(), getName(), LNException.getMessageDataFrom(e));
                    if (answer) {
                        saveCategory(name, attributeValueMap, true, groupCount, symbol);
                    }
                    else {
                        showCategoryDialog(attributeValueMap);
                    }
                    return;
                }
                ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            }
        }
    }
}
