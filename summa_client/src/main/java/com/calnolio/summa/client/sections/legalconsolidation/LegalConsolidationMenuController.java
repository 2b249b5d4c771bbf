/*
 * Builds the context menu for the legal consolidation tree and runs the creation actions offered
 * in it. fillUserActionList checks the current user's modify permission and then looks at the
 * current node. The root (object id 3400) gets one menu layout, consolidation circles and config
 * folders get a second, and config nodes get a third. Each action's enabled flag comes from
 * MySelection, which adds rules for this tree to the inherited selection checks. The nested
 * ClientUserAction classes ask for a name in a dialog and call LegalConsolidationServlet to create
 * an element below the chosen node. Server errors are shown in a message.
 */
package com.calnolio.summa.client.sections.legalconsolidation;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.misc.HierarchyElementPopupController;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.tree.DeleteNodeUserAction;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.ConsolidationSubType;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Controller for the Legal Consolidation Menu.
 */
@SuppressWarnings("serial")
public class LegalConsolidationMenuController extends HierarchyElementPopupController<LegalConsolidationMenuController.MySelection> {

    /**
     * The UI context.
     */
    private UIContext uiContext;

    /**
     * The object id of the root node.
     */
    private static final long ROOT_OBJECT_ID = 3400;

    /**
     * Fully qualified delegate class names of the four configuration node kinds. isConfigDelegate
     * matches against this list to choose the rename/delete menu, and isPastable uses it to accept
     * config nodes as paste parents. The list is wrapped unmodifiable, so it can only be read.
     */
    private static final List<String> CONFIG_CLASS_NAMES = Collections.unmodifiableList(
            Arrays.asList(
                    "com.calnolio.summa.database.model.legalconsolidation.accountconsolidation.AccountConsolidationConfig",
                    "com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksConfig",
                    "com.calnolio.summa.database.model.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationConfig",
                    "com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationConfig"
            )
    );

    /**
     * @param uiContext
     *            the UI context
     * @param treeViewModel
     *            the corresponding view model
     */
    public LegalConsolidationMenuController(UIContext uiContext, AbstractLNTreeTableViewModel treeViewModel) {
        // The context is also kept in a field of this class, because the inner action classes pass
        // it to their super constructors and use it for dialogs and error messages.
        super(uiContext, treeViewModel);
        this.uiContext = uiContext;

    }

    @Override
    @Nullable
    protected MySelection createUserActionSelection(LNTreeTableContext context) {
        // The selection keeps the tree view model so that MySelection.isRoot can compare a row
        // against the model's root.
        return new MySelection(context.getSelection(), getTreeViewModel());
    }

    @Override
    protected void fillUserActionList(UserActionList list, LNTreeTableContext context, MySelection selection) {
        // Without MODIFY_LEGAL_CONSOLIDATION this method adds no entries at all.
        if (com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.LegalConsolidationPermissions.MODIFY_LEGAL_CONSOLIDATION)) {
            // The menu layout depends only on the current node, even when several nodes are
            // selected. The root is recognised by its fixed object id before any class-name test,
            // so it gets the folder menu whatever its delegate class is.
            TreeDataNode node = selection.getCurrentNode();
            String className = node.getDelegateClass();
            if (ROOT_OBJECT_ID == node.getObjectID() || StringUtil.equalStrings(className,
                    "com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationFolder")) {
                addFolderActions(list, node, selection);
            } else if (StringUtil.equalStrings(className,
                    "com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle")
                    || StringUtil.equalStrings(className,
                            "com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationConfigFolder")) {
                // Consolidation circles and config folders share one menu. addConfigFolderActions
                // later tells them apart to choose between properties and rename.
                addConfigFolderActions(list, node, selection);
            } else if (isConfigDelegate(className)) {
                // Delegate classes not matched by any branch get no entries from this method.
                addRenameDeleteActions(list, selection);
            }
        }
    }

    /**
     * Exact string match. A null class name gives false, because the list holds no null element.
     */
    private static boolean isConfigDelegate(String className) {
        return CONFIG_CLASS_NAMES.contains(className);
    }

    /**
     * Order: a "Neu" submenu (consolidation circle, separator, folder), separator, cut/copy/paste,
     * delete, sort, separator, properties. The submenu is always added here, with its entries
     * disabled when new is not allowed.
     */
    private void addFolderActions(UserActionList list, TreeDataNode node, MySelection selection) {
        UserActionList newActionList = new UserActionList(UIText.DE("Neu"), LNKeyStroke.NEW);
        UserAction create = new CreateConsolidationCircleUserAction(selection.getCurrentNode());
        create.setEnabled(selection.isNewActionEnabled());
        newActionList.add(create);

        newActionList.addSeparator();
        // This folder type makes NewFolderUserAction call createLegalConsolidationFolder rather
        // than the config-folder variant.
        final UserAction newFolderAction = new NewFolderUserAction(selection.getCurrentNode(), FolderType.LEGAL_CONSOLIDATION_FOLDER);
        newFolderAction.setEnabled(selection.isNewActionEnabled());
        newActionList.add(newFolderAction);
        list.addChildren(newActionList);
        list.addSeparator();
        addClipboardActions(list, selection);
        List<TreeDataNode> selectedNodes = Arrays.asList(selection.getSelectedNodes());
        UserAction delAction = new DeleteNodeUserAction(getUIContext(), selectedNodes);
        delAction.setEnabled(selection.isDeleteActionEnabled());
        list.add(delAction);
        // The current node's sort-children flag is read and handed to the sort action together
        // with the node.
        boolean sortChildren = selection.getCurrentNode().sortChildren();
        final UserAction sortAction = new SarahUserActions.SortChildrenUserAction(getUIContext(), node, sortChildren, true);
        sortAction.setEnabled(selection.isSortActionEnabled());
        list.add(sortAction);

        list.addSeparator();
        final UserAction propertiesAction = new SarahUserActions.ShowBasicPropertiesUserAction(getUIContext(), node,
                UIText.DE("Ordner"));
        // Properties are disabled only for the root node. Every other folder can show them.
        propertiesAction.setEnabled(ROOT_OBJECT_ID != node.getObjectID());
        list.add(propertiesAction);
    }

    /**
     * Order: a "Neu" submenu (liabilities config, profit/loss config, stocks profit elimination,
     * separator, config folder), then cut/copy/paste, delete, sort, separator, and finally
     * properties or rename. Unlike the folder menu, no separator follows the submenu.
     */
    private void addConfigFolderActions(UserActionList list, TreeDataNode node, MySelection selection) {

        List<TreeDataNode> selectedNodes = Arrays.asList(selection.getSelectedNodes());
        UserActionList newActionList = new UserActionList(UIText.DE("Neu"), LNKeyStroke.NEW);
        // true selects liabilities consolidation ("Schuldenkonsolidierung"); false below selects
        // profit and loss consolidation.
        UserAction create = new NewConsolidationConfigUserAction(node, true);
        create.setEnabled(selection.isNewActionEnabled());
        newActionList.add(create);

        create = new NewConsolidationConfigUserAction(node, false);
        create.setEnabled(selection.isNewActionEnabled());
        newActionList.add(create);

        create = new NewStocksProfitEliminationUserAction(node);
        create.setEnabled(selection.isNewActionEnabled());
        newActionList.add(create);

        newActionList.addSeparator();

        // The folder type makes the created child a config folder, so nesting stays inside the
        // config branch of the tree.
        final UserAction newFolderAction = new NewFolderUserAction(selection.getCurrentNode(), FolderType.LEGAL_CONSOLIDATION_CONFIG_FOLDER);
        newFolderAction.setEnabled(selection.isNewActionEnabled());
        newActionList.add(newFolderAction);
        // the "new" submenu is only shown when new actions are enabled
        if (selection.isNewActionEnabled()) {
            // The submenu is added only when new actions are enabled, so otherwise it is left out
            // rather than shown with disabled entries.
            list.addChildren(newActionList);
        }

        addClipboardActions(list, selection);
        UserAction delAction = new DeleteNodeUserAction(getUIContext(), selectedNodes);
        delAction.setEnabled(selection.isDeleteActionEnabled());
        list.add(delAction);
        boolean sortChildren = selection.getCurrentNode().sortChildren();
        final UserAction sortAction = new SarahUserActions.SortChildrenUserAction(getUIContext(), node, sortChildren, true);
        sortAction.setEnabled(selection.isSortActionEnabled());
        list.add(sortAction);

        list.addSeparator();

        // Config folders get a properties entry. The other node kind routed here,
        // ConsolidationCircle, gets rename instead.
        if (StringUtil.equalStrings(node.getDelegateClass(),
                "com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationConfigFolder")) {
            final UserAction propertiesAction =
                    new SarahUserActions.ShowBasicPropertiesUserAction(getUIContext(),
                            selection.getCurrentNode(), UIText.DE("Ordner"));
            // Properties are shown for the current node but enabled only when exactly one node is
            // selected. For example, with two config folders selected the size is 2 and the entry
            // is disabled.
            boolean aSingleNodeIsSelected = selectedNodes.size() == 1;
            propertiesAction.setEnabled(aSingleNodeIsSelected);
            list.add(propertiesAction);
        } else {
            // Rename
            final UserAction renameAction =
                    new SarahUserActions.RenameUserAction(getUIContext(), selection
                            .getCurrentNode());
            list.add(renameAction);
            // Check: Only one node selected? -> Enabled=true : Enabled=false
            boolean aSingleNodeIsSelected = selectedNodes.size() == 1;
            renameAction.setEnabled(aSingleNodeIsSelected);
        }
    }

    /**
     * Menu for configuration nodes: cut/copy/paste, delete, then a separator and rename.
     */
    private void addRenameDeleteActions(UserActionList list, MySelection selection) {
        List<TreeDataNode> selectedNodes = Arrays.asList(selection.getSelectedNodes());
        // Cut,Copy,Paste
        addClipboardActions(list, selection);
        UserAction delAction = new DeleteNodeUserAction(getUIContext(), selectedNodes);
        delAction.setEnabled(selection.isDeleteActionEnabled());
        list.add(delAction);

        // Rename
        final UserAction renameAction = new SarahUserActions.RenameUserAction(getUIContext(), selection.getCurrentNode());
        list.addSeparator();
        list.add(renameAction);

        // Check: Only one node selected? -> Enabled=true : Enabled=false
        boolean aSingleNodeIsSelected = selectedNodes.size() == 1;
        // Rename acts on the current node only, so a multi-selection disables it.
        renameAction.setEnabled(aSingleNodeIsSelected);
    }

    /**
     * Adds cut, copy and paste in that order; each enabled flag comes from MySelection. Cut and
     * copy act on the whole selection, while paste targets the current node.
     */
    private void addClipboardActions(UserActionList list, MySelection selection) {
        List<TreeDataNode> selectedNodes = Arrays.asList(selection.getSelectedNodes());

        // Cut, Copy & Paste
        final UserAction cutAction =
                new SarahUserActions.CutAllUserAction(getUIContext(), () -> getTreeViewModel().fireTreeTableDataChanged(),
                        selectedNodes);
        cutAction.setEnabled(selection.isCutActionEnabled());
        list.add(cutAction);

        final UserAction copyAction = new SarahUserActions.CopyAllUserAction(getUIContext(), selectedNodes);
        copyAction.setEnabled(selection.isCopyActionEnabled());
        list.add(copyAction);

        final UserAction pasteAction = new SarahUserActions.PasteAllUserAction(getUIContext(), selection.getCurrentNode());
        pasteAction.setEnabled(selection.isPasteActionEnabled());
        list.add(pasteAction);
    }

    /**
     * Determines which kind of folder the new folder action creates.
     */
    private static enum FolderType {
        /**
         * Each constant selects one servlet call in NewFolderUserAction.doExecute.
         */
        LEGAL_CONSOLIDATION_FOLDER, LEGAL_CONSOLIDATION_CONFIG_FOLDER
    }

    /**
     * Creates a new folder below the selected node.
     */
    private class NewFolderUserAction extends ClientUserAction {
        /**
         * The parent of the new folder. Its object id is sent to the server.
         */
        private final TreeDataNode node;
        private final FolderType folderType;

        /**
         * @param selectedNode the currently selected node
         */
        NewFolderUserAction(TreeDataNode selectedNode, FolderType folderType) {
            // Label and icon are the same for both folder types.
            super(uiContext, UIName.DE("Ordner"), Symbol.FOLDER_16);
            this.node = selectedNode;
            this.folderType = folderType;
        }

        @Override
        protected void doExecute(ActionEvent e) throws ServerAccessException {
            // The dialog yields a NIL name when nothing is to be created, and the action then
            // returns without a server call.
            final Name newElementName = AbstractNewElementOKCancelDialogCreator.showDialogForNewName(getUIContext(), UIName.DE("Neuer Ordner"));

            // no folder has to be created
            if (newElementName.isNIL()) {
                return;
            }

            try {
                // create the folder
                switch (folderType) {
                    case LEGAL_CONSOLIDATION_FOLDER:
                        ServletAccess.get(LegalConsolidationServlet.class)
                                .createLegalConsolidationFolder(newElementName, node.getObjectID());
                        break;
                    case LEGAL_CONSOLIDATION_CONFIG_FOLDER:
                        ServletAccess.get(LegalConsolidationServlet.class)
                                .createLegalConsolidationConfigFolder(newElementName, node.getObjectID());
                        break;
                    default:
                        throw new IllegalStateException("snh: Unknown FolderType " + folderType.name());
                }
            } catch (ServerAccessException ex) {
                // Server failures are shown to the user and not rethrown, so doExecute completes
                // normally.
                ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
            }
        }
    }

    /**
     * Gets the SarahAccessBridge instance inside AccessController.doPrivileged. The lookup
     * therefore runs with this class's own permissions, not with those of its callers on the
     * stack.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    /**
     * Creates an intercompany profit elimination in stocks config below the node. The main type is
     * always IC_PROFIT_ELIMINATION.
     */
    private class NewStocksProfitEliminationUserAction extends ClientUserAction {
        private TreeDataNode node;

        private NewStocksProfitEliminationUserAction(TreeDataNode node) {
            super(uiContext, UIName.DE("Konsolidierung der Vorräte"), Symbol.CONFIG_16);
            // The config folder or consolidation circle the new config is created under.
            this.node = node;
        }

        @Override
        protected void doExecute(ActionEvent e) throws ServerAccessException {
            // ask for name
            final Name newElementName = AbstractNewElementOKCancelDialogCreator.showDialogForNewName(uiContext, UIName.DE("Konsolidierung der Vorräte"));
            // nothing has to be created
            if (newElementName.isNIL()) {
                // A NIL name from the dialog means cancel, so nothing is sent to the server.
                return;
            }
            try {
                // create the IC profit elimination in stocks config
                ServletAccess.get(LegalConsolidationServlet.class)
                        .createICProfitEliminationInStocksConfig(
                                ConsolidationMainType.IC_PROFIT_ELIMINATION, newElementName, node.getObjectID());
            } catch (ServerAccessException ex) {
                ServerAccessUIUtil.showErrorMessage(uiContext, ex);
            }
        }
    }

    /**
     * Selection wrapper whose checks decide which menu actions are enabled in this tree. Root
     * protection uses object id 3400, and delete is also blocked when any manager node is
     * selected.
     */
    public static class MySelection extends TreeDataNodeSelection {

        private final AbstractLNTreeTableViewModel treeViewModel;

        private MySelection(LNTreeTableSelection selection, AbstractLNTreeTableViewModel treeViewModel) {
            super(selection);
            this.treeViewModel = treeViewModel;
        }

        @Override
        public boolean isDeleteActionEnabled() {
            // Both conditions must hold. For example, a selection of a folder plus a
            // LegalConsolidationManager node disables delete even if the base check allows it.
            return super.isDeleteActionEnabled() && noManagerSelected();
        }

        protected boolean isNewActionable(TreeDataNode node) {
            // True for the root id and for the three container kinds (circle, folder, config
            // folder). Config nodes and managers return false.
            return node.getObjectID() == ROOT_OBJECT_ID ||
                    node.getDelegateClass().equals(
                            "com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle") ||
                    node.getDelegateClass().equals(
                            "com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationFolder") ||
                    node.getDelegateClass().equals(
                            "com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationConfigFolder");

        }

        protected boolean isCuttable(TreeDataNode node) {
            // Every node except the root can be cut.
            return ROOT_OBJECT_ID != node.getObjectID();
        }

        @Override
        protected boolean isRoot(Object selectedRow) {
            // The root row is found by comparing with the view model's root object, not by object
            // id.
            return Util.equals(treeViewModel.getRoot(), selectedRow);
        }

        protected boolean isDeletable(TreeDataNode node) {
            // Every node except the root can be deleted.
            return ROOT_OBJECT_ID != node.getObjectID();
        }

        protected boolean isCopyable(TreeDataNode node) {
            // Every node can be copied.
            return true;
        }

        protected boolean isCopyableAsHyperlink(TreeDataNode node) {
            // No node can be copied as a hyperlink.
            return false;
        }

        protected boolean isRenamable(TreeDataNode node) {
            // Only nodes with a positive object id can be renamed; zero and negative ids return
            // false.
            return node.getObjectID() > 0;
        }

        /**
         * combinationType is not used. Folders and managers may be pasted into a circle or a
         * folder. Circles and config folders may be pasted into a config node or a config folder.
         * Every other node class returns false. For example, a ConsolidationCircle pasted into a
         * LegalConsolidationFolder takes the second branch, and the parent matches neither allowed
         * class, so the result is false.
         */
        protected boolean isPastable(TreeDataNode node, TreeDataNode parent, byte combinationType) {

            if (Util.equals(node.getDelegateClass(),
                    "com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationFolder")
                    || Util.equals(node.getDelegateClass(),
                            "com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationManager")) {
                return Util.equals(parent.getDelegateClass(),
                        "com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle") ||
                        Util.equals(parent.getDelegateClass(),
                                "com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationFolder");
            } else if (Util.equals(node.getDelegateClass(),
                    "com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle")
                    || Util.equals(node.getDelegateClass(),
                            "com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationConfigFolder")) {
                // Util.equals and isConfigDelegate both give false for a null parent class, so
                // such a parent is refused.
                return isConfigDelegate(parent.getDelegateClass())
                        || Util.equals(parent.getDelegateClass(), "com.calnolio.summa" +
                                ".database.model.legalconsolidation.LegalConsolidationConfigFolder");
            }
            return false;
        }

        private boolean noManagerSelected() {
            // The selection's delegate classes are collected into a set, and one manager anywhere
            // in it is enough to return false. An empty selection returns true.
            Set<String> managerSet = new HashSet<>();
            TreeDataNode[] nodeArray = getSelectedNodes();

            for (TreeDataNode node : nodeArray) {
                managerSet.add(node.getDelegateClass());
            }
            return !managerSet.contains(
                    "com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationManager");
        }

    }

    /**
     * Creates an account, inter-company or partner account consolidation config below the node.
     * The liabilities flag chooses both the menu label and the main type sent to the server.
     */
    private class NewConsolidationConfigUserAction extends ClientUserAction {

        private TreeDataNode node;
        private boolean liabilities;

        private NewConsolidationConfigUserAction(TreeDataNode node, boolean liabilities) {
            super(uiContext, liabilities
                    ? UIName.DE("Schuldenkonsolidierung") : UIName.DE("Aufwands- und Ertragskonsolidierung"),
                    Symbol.CONFIG_16);
            this.node = node;
            this.liabilities = liabilities;
        }

        protected void doExecute(ActionEvent e) throws ServerAccessException {
            //ask for name with dialog and step 2 for selection of config type
            ResultMap results = NewLiabilitiesOrProfitLossConsolidationConfigDialogCreator.createDialog(uiContext, liabilities);

            // Both values are read before the cancel check. The cancel test and the null-name test
            // that follow stop the action before anything is sent.
            String name = (String) results.get("name");

            ConsolidationSubType selectedConfigType = (ConsolidationSubType) results.get(
                    "selectedConsolidationSubType");

            if (results.wasDialogCanceled()) {
                return;
            }

            if (name == null) {
                return;
            }

            // The dialog's sub type and this main type together decide which servlet method runs
            // and what type it records.
            ConsolidationMainType type = liabilities ? ConsolidationMainType.LIABILITIES_CONSOLIDATION
                    : ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION;
            try {
                switch (selectedConfigType) {
                    case ACCOUNT_CONSOLIDATION:
                        //create AccountConsolidationConfig
                        ServletAccess.get(LegalConsolidationServlet.class)
                                .createAccountConsolidationConfig(type, Name.safeValueOf(name), node.getObjectID());
                        break;
                    case INTER_COMPANY_CONSOLIDATION:
                        // Inter-company consolidation exists only for profit and loss. With
                        // liabilities this throws a RuntimeException, which is not a
                        // ServerAccessException, so it leaves doExecute uncaught.
                        if (liabilities) {
                            throw new RuntimeException("InterCompany consolidation is not possible for liabilities type!");
                        }
                        //create InterCompanyConsolidationConfig
                        ServletAccess.get(LegalConsolidationServlet.class)
                                .createInterCompanyConsolidationConfig(type, Name.safeValueOf(name), node.getObjectID());
                        break;
                    case PARTNER_ACCOUNT_CONSOLIDATION:
                        //create PartnerAccountConsolidationConfig
                        ServletAccess.get(LegalConsolidationServlet.class)
                                .createPartnerAccountConsolidationConfig(type, Name.safeValueOf(name), node.getObjectID());
                        break;
                    default:
                        // Sub types without a case here are rejected with
                        // IllegalArgumentException, which the catch below does not handle.
                        throw new IllegalArgumentException("snh: Unknown consolidation type: " + selectedConfigType);
                }
            } catch (ServerAccessException ex) {
                // Only server access failures are caught and shown; the other exceptions above
                // propagate.
                ServerAccessUIUtil.showErrorMessage(uiContext, ex);
            }
        }
    }

    /**
     * A User Action to create a new ConsolidationCircle
     */
    private class CreateConsolidationCircleUserAction extends ClientUserAction {

        /**
         * The folder the new consolidation circle is created under.
         */
        private final TreeDataNode node;

        private CreateConsolidationCircleUserAction(@NotNull TreeDataNode node) {
            super(uiContext, UIName.DE("Konsolidierungskreis"), Symbol.CONSOLIDATIONCIRCLE_16);
            this.node = node;
            // The circle action carries the same NEW keystroke as the "Neu" submenu.
            setAccelerator(LNKeyStroke.NEW);
        }

        /**
         * Open Dialog to create a new ConsolidationCircle
         */
        @Override
        protected void doExecute(ActionEvent e) throws ServerAccessException {

            //initialize Dialog
            ResultMap result = NewConsolidationCircleDialogCreator
                    .showDialog(uiContext, UIName.DE("Konsolidierungskreis"));

            // Creation needs both a confirmed dialog and its isInputValid flag set to true.
            // Otherwise the action ends without a server call.
            if (!result.wasDialogCanceled() && (Boolean) result.get("isInputValid")) {
                try {
                    //get information from Dialog
                    Name name = (Name) result.get("newElementName");
                    // The dialog returns the chosen general ledger and transaction currency as
                    // tree nodes. Only their object ids are sent, together with the name and the
                    // parent's id.
                    WorkspaceElementTreeDataNode ledger =
                            (WorkspaceElementTreeDataNode) result
                                    .get("generalLedger");
                    TransactionCurrencyTreeDataNode currency =
                            (TransactionCurrencyTreeDataNode) result
                                    .get("transactionCurrency");

                    //create ConsolidationCircle instance
                    ServletAccess.get(LegalConsolidationServlet.class)
                            .createConsolidationCircle(name, node.getObjectID(), ledger.getObjectID(),
                                    currency.getObjectID());
                } catch (ServerAccessException ex) {
                    ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
                }
            }
        }
    }
}
