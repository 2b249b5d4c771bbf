/*
 * Builds the context menu for a workspace-manager tree: which "new" entries a folder offers, an
 * extra copy entry for task-project nodes, and the per-node rules for cut, delete, rename, paste
 * and sort. The permission to configure the workspace manager gates both the creation entries and
 * element editing, and the license and a feature-preview key decide which creation entries appear.
 * Each action stores the node selected when the menu was built. On execute, most actions ask for a
 * name in a dialog and then call a servlet with that node's object id as parent, while the ledger
 * and transaction-category actions only open their creator dialogs. Server failures surface as
 * error messages rather than propagating.
 */
package com.calnolio.summa.client.sections.sectionconfiguration.controllers;

import com.calnolio.app_descriptor.AppDescriptor;
import com.calnolio.app_descriptor.AppIntegrationType;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.preview.FeaturePreviewKey;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerViewModel;
import com.calnolio.lisa.license.LicenseTools;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNOneInputDialogCreator;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.permission.SecurityManager;
import com.calnolio.platform_client.YouniversalAppsClientComponent;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.dialogs.SelectAppDialog;
import com.calnolio.sarah.client.misc.HierarchyFolderElementPopupController;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.client.workspace.TaskProjectCopyDialogCreator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MultidimensionalTreeServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TaskProjectPanelServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.YouniversalAppsServlet;
import com.calnolio.sarah.shared.misc.MultidimensionalTreeSectionClass;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.sections.ledger.CreateGeneralLedgerDialogCreator;
import com.calnolio.summa.client.sections.ledger.CreateSubLedgerDialogCreator;
import com.calnolio.summa.client.sections.statistic.statisticsmanager.NewTransactionCategoryWorkspaceDialogCreator;
import com.calnolio.summa.shared.ledger.LedgerType;

import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

/**
 * Popup controller whose overrides supply the workspace-specific menu entries, folder class and
 * edit permission, plus the WorkspaceManagerSelection that carries the node rules.
 */
public class WorkspaceManagerPopupController extends HierarchyFolderElementPopupController<TreeDataNodeSelection> {

    public WorkspaceManagerPopupController(final ExplorerContext context, final AbstractExplorerViewModel model) {
        super(context, model);
    }

    @Override
    protected TreeDataNodeSelection getTreeDataNodeSelection(final LNTreeTableContext context) {
        // Wraps the raw table selection together with this controller's tree view model, so the
        // selection can later count children when deciding whether sorting is enabled.
        return new WorkspaceManagerSelection(context.getSelection(), getTreeViewModel());
    }

    @Override
    protected void addUserActionsToFolderNewList(final UserActionList actions, final FolderTreeDataNode selectedNode,
            final TreeDataNodeSelection treeSelection) {

        // Without the configure permission the method returns before touching the list, so no
        // creation entries, separators or labels are added at all.
        if (!SecurityManager.current().hasPermission(SarahPermissions.CustomizingPermissions.ConfigureWorkspaceManager)) {
            return;
        }

        // The current node becomes the parent of whatever this action creates; enablement is left
        // to the selection's isNewActionEnabled, and each entry below repeats this pattern.
        UserAction createTreeAction = new CreateTreeAction(getUIContext(), treeSelection.getCurrentNode());
        createTreeAction.setEnabled(treeSelection.isNewActionEnabled());
        actions.add(createTreeAction);

        // FeaturePreview
        if (FeaturePreviewKey.MULTI_DIM_TREE.isActivated()) {
            UserAction createMultidimensionalTreeAction = new CreateMultidimensionalTreeAction(getUIContext(), treeSelection.getCurrentNode());
            createMultidimensionalTreeAction.setEnabled(treeSelection.isNewActionEnabled());
            actions.add(createMultidimensionalTreeAction);
        }

        // This license check reads the bridge through getInstance directly, whereas the FI check
        // below goes through the privileged getSarahAccessBridge helper.
        if (SarahAccessBridge.getInstance().getLicense().isAdam()) {
            UserAction createAppWorkspaceAction = new CreateAppWorkspaceAction(getUIContext(), treeSelection.getCurrentNode());
            createAppWorkspaceAction.setEnabled(treeSelection.isNewActionEnabled());
            actions.add(createAppWorkspaceAction);
        }

        // The separator and the following label are added whether or not the license-dependent
        // ledger entries below are present.
        actions.addSeparator();

        actions.addLabel(UIText.DE("Kontenhierarchien"));
        // FI in SUMMA

        if (getSarahAccessBridge().getLicense().isFIBasis()) {
            // The sub-ledger entry passes true as dialog flag and the general-ledger entry false;
            // the flag picks the label and symbol through LedgerType and is handed on to the
            // creator dialog.
            UserAction createSubLedger = new CreateLedgerAction(getUIContext(), treeSelection.getCurrentNode(), LedgerType.SUB_LEDGER, true);
            createSubLedger.setEnabled(treeSelection.isNewActionEnabled());
            actions.add(createSubLedger);

            UserAction createGeneralLedger = new CreateLedgerAction(getUIContext(), treeSelection.getCurrentNode(), LedgerType.GENERAL_LEDGER, false);
            createGeneralLedger.setEnabled(treeSelection.isNewActionEnabled());
            actions.add(createGeneralLedger);

            UserAction newTransactionCategory = new CreateTransactionCategoryAction(getUIContext(), treeSelection.getCurrentNode());
            newTransactionCategory.setEnabled(treeSelection.isNewActionEnabled());
            actions.add(newTransactionCategory);
        }

        actions.addSeparator();

        actions.addLabel(UIText.DE("Aufgaben"));

        {
            UserAction createTaskProjectAction = new CreateTaskProjectAction(getUIContext(), treeSelection.getCurrentNode());
            createTaskProjectAction.setEnabled(treeSelection.isNewActionEnabled());
            actions.add(createTaskProjectAction);
        }
        {
            UserAction createOtherUsersTasksAction = new CreateOtherUsersTasksAction(getUIContext(), treeSelection.getCurrentNode());
            createOtherUsersTasksAction.setEnabled(treeSelection.isNewActionEnabled());
            actions.add(createOtherUsersTasksAction);
        }

    }

    @Override
    protected void fillUserActionListForNode(final UserActionList actions, final LNTreeTableContext context,
            final TreeDataNodeSelection selection, final TreeDataNode node) {

        // The decision uses the selection's current node rather than the node parameter, and
        // matches its delegate class by fully qualified name string.
        final TreeDataNode currentNode = selection.getCurrentNode();
        if (Util.equals(currentNode.getDelegateClass(), "com.calnolio.sarah.database.model.task.TaskProjectModel")) {
            UserAction copyTaskProjectAction = new CopyTaskProjectAction(getUIContext(), currentNode);
            // Copying works on one project at a time, so the entry stays visible but is disabled
            // when several nodes are selected.
            copyTaskProjectAction.setEnabled(!selection.isMultiNodeSelection());
            actions.add(copyTaskProjectAction);
            actions.addSeparator();
        }

        // The copy entry and its separator are added first, so they sit above everything the base
        // class contributes.
        super.fillUserActionListForNode(actions, context, selection, node);
    }

    @Override
    protected String getInstantiationClassName(final FolderTreeDataNode sampleFolderNode) {
        // New folders get this class, the same one isDefaultWorkspaceFolder tests for, which makes
        // them valid move targets in isPastable.
        return "com.calnolio.sarah.database.model.workspace.DefaultWorkspaceFolder";
    }

    @Override
    protected boolean isElementEditingPermitted(final TreeDataNodeSelection selection) {
        // Editing depends only on the user's permission; the selection itself is not consulted.
        return SecurityManager.current().hasPermission(SarahPermissions.CustomizingPermissions.ConfigureWorkspaceManager);
    }

    /**
     * Builds the same selection type from an explicit selection and model instead of reading them
     * from a table context.
     */
    protected TreeDataNodeSelection getTreeDataNodeSelection(final LNTreeTableSelection selection, final AbstractLNTreeTableViewModel model) {
        return new WorkspaceManagerSelection(selection, model);
    }
    
    static boolean isDeletableNode(final TreeDataNode node) {
        // All four checks must pass; for example, the root, a locale-admin element, the welcome
        // section or a protected tree each yields false.
        return !node.isRoot() && !isModelLocaleAdminElement(node) && !isWelcomeSectionNode(node) && !isNonDeletableTree(node);
    }

    private static boolean isDefaultWorkspaceFolder(final TreeDataNode source) {
        return Util.equals(source.getDelegateClass(), "com.calnolio.sarah.database.model.workspace.DefaultWorkspaceFolder");
    }

    private static boolean isModelLocaleAdminElement(final TreeDataNode node) {
        // True only for workspace elements whose section class is a ModelLocaleAdminSectionClass;
        // any other node type gives false.
        return (node instanceof WorkspaceElementTreeDataNode)
                && (((WorkspaceElementTreeDataNode) node).getSectionClass() instanceof ModelLocaleAdminSectionClass);
    }

    private static boolean isNonDeletableTree(final TreeDataNode node) {
        // Nodes that are not workspace elements are never treated as protected trees here, so this
        // check returns false for them.
        if (node instanceof WorkspaceElementTreeDataNode) {
            SectionClass sectionClass = ((WorkspaceElementTreeDataNode) node).getSectionClass();
            if (sectionClass instanceof MultidimensionalTreeSectionClass) {
                // A multidimensional tree decides for itself through isDeletableTree, and the
                // result is inverted because this method answers "non-deletable".
                return !((MultidimensionalTreeSectionClass) sectionClass).isDeletableTree();
            } else {
                // Any other section class is protected only when its key equals one of these two
                // fixed keys.
                return Util.equals(sectionClass.getKey(), "TreeSection_1700") || (Util.equals(sectionClass
                    .getKey(), "TreeSection_4500"));
            }
        }
        return false;
    }
    
    private static boolean isWelcomeSectionNode(final TreeDataNode node) {
        // Recognises the welcome section by its section-class key, so only workspace elements can
        // match.
        return (node instanceof WorkspaceElementTreeDataNode)
                && Util.equals(((WorkspaceElementTreeDataNode) node).getSectionClass().getKey(), "welcomeSection");
    }

    private static SarahAccessBridge getSarahAccessBridge() {
        // Fetches the bridge singleton inside AccessController.doPrivileged, so the lookup runs
        // with this code's own permissions.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    /**
     * Copies a task project on the server after the user picks a new name and options in the copy
     * dialog.
     */
    private static class CopyTaskProjectAction extends ClientUserAction {
        
        private final TreeDataNode node;

        private CopyTaskProjectAction(final UIContext context, final TreeDataNode node) {
            super(context, UIText.DE("Kopie erstellen"));
            setSymbol(Symbol.COPY_16);
            this.node = node;
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            // The dialog is prefilled from the node's current name; cancelling ends the action
            // with no server call.
            final ResultMap resultMap = TaskProjectCopyDialogCreator.showDialog(getUIContext(), node.getName());
            if (resultMap.wasDialogCanceled()) {
                return;
            }
            
            // The casts and unboxing require the dialog result to hold all four keys with exactly
            // these types; a missing entry would fail here before any server access.
            final String selectedName = (String) resultMap.get("selectedName");
            final boolean allTaskNodesToOpenedState = (Boolean) resultMap.get("allTaskNodesToOpenedState");
            final byte offsetType = (Byte) resultMap.get("offsetType");
            final int offset = (Integer) resultMap.get("offset");
            try {
                // The servlet call is wrapped in a runnable so the UI helper can run it while a
                // please-wait dialog is shown.
                final ServerAccessRunnable runnable = () -> {
                    final TaskProjectPanelServlet servlet = ServletAccess.get(TaskProjectPanelServlet.class);
                    servlet.executeWritingCreateCopy(node.getObjectID(), Name.safeValueOf(selectedName), allTaskNodesToOpenedState, offsetType, offset);
                };
                // The waiting text substitutes the node's name data for the %1 placeholder.
                final Data waitingMessage = UIText.textDE("Die Kopie von '%1' wird erstellt...").param("%1", node.getNameData()).build();
                ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(), waitingMessage , runnable);
            } catch (final ServerAccessException ex) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
            }
        }

    }
    
    /**
     * Creates a new task project under the stored node after asking for its name.
     */
    private static class CreateTaskProjectAction extends ClientUserAction {

        private final TreeDataNode node;

        private CreateTaskProjectAction(final UIContext context, final TreeDataNode node) {
            super(context, UIText.DE("Aufgabenprojekt"));
            setSymbol(Symbol.TASKPROJECT_16);
            this.node = node;
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            final Data projectElementName = UIText.DE("Aufgabenprojekt");
            final Name newName = AbstractNewElementOKCancelDialogCreator.showDialogForNewName(getUIContext(), projectElementName, null);
            // A NIL name from the dialog means the user cancelled, so nothing is sent to the
            // server.
            if (newName.isNIL()) {
                return;
            }
            try {
                // Unlike the copy action, this call runs directly, without a please-wait dialog.
                final TaskProjectPanelServlet servlet = ServletAccess.get(TaskProjectPanelServlet.class);
                servlet.createTaskProjectModel(node.getObjectID(), newName);
            } catch (final ServerAccessException ex) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
            }
        }
    }
    
    /**
     * Creates an element for other users' tasks under the stored node, using a name typed into a
     * one-input dialog.
     */
    private static class CreateOtherUsersTasksAction extends ClientUserAction {

        private final TreeDataNode node;

        private CreateOtherUsersTasksAction(final UIContext context, final TreeDataNode node) {
            super(context, UIText.DE("Aufgaben anderer Benutzer"));
            setSymbol(Symbol.TASK_MYTASKS_16);
            this.node = node;
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            final String newName = askForNewName();
            // Null covers both a cancelled dialog and an empty entry, as produced by
            // askForNewName.
            if (newName == null) {
                return;
            }
            try {
                final TaskProjectPanelServlet servlet = ServletAccess.get(TaskProjectPanelServlet.class);
                // The plain string is converted to a Name through safeValueOf before being sent.
                servlet.createTasksOfUsersModel(node.getObjectID(), Name.safeValueOf(newName));
            } catch (final ServerAccessException ex) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
            }
        }

        /**
         * Returns the typed name, or null when the dialog was cancelled or the text is empty; for
         * example cancel gives null, "" gives null and "Team" gives "Team", while a string of
         * spaces is not trimmed and is returned as is.
         */
        private String askForNewName() {
            final UIText dlgTitle = UIText.DE("Neuen Arbeitsbereich 'Aufgaben anderer Benutzer' anlegen");
            final UIText questionPrompt = UIText.DE("Bitte geben Sie einen neuen Namen ein:");
            final UIText presetName = UIText.DE("Aufgaben anderer Benutzer");
            
            final LNOneInputDialogCreator.Result result = LNOneInputDialogCreator.showDialog(getUIContext(), dlgTitle, questionPrompt, presetName, 435, 20);
            String newName = null;
            if (!result.wasDialogCanceled()) {
                newName = result.getString();
            }
            if ("".equals(newName)) {
                newName = null;
            }
            return newName;
        }

    }

    /**
     * Creates a multidimensional tree under the stored node after asking for its name.
     */
    private static class CreateMultidimensionalTreeAction extends ClientUserAction {

        private final TreeDataNode node;

        private CreateMultidimensionalTreeAction(final UIContext context, final TreeDataNode node) {
            super(context, UIText.DE("Mehrdimensionale Verzeichnisstruktur"));
            setSymbol(Symbol.SQUARE_BLUE_16);
            this.node = node;
        }

        @Override
        protected void doExecute(final ActionEvent ev) {
            final Data treeElementName = UIText.DE("Verzeichnisstruktur");
            final Name newName = AbstractNewElementOKCancelDialogCreator.showDialogForNewName(getUIContext(), treeElementName);
            if (newName.isNIL()) {
                return;
            }
            try {
                final MultidimensionalTreeServlet servlet = ServletAccess.get(MultidimensionalTreeServlet.class);
                // The dimensions are fixed: time level first, then group, in that order.
                servlet.createMultidimensionalTree(node.getObjectID(), new TreeDimension[] {TreeDimension.TIME_LEVEL, TreeDimension.GROUP}, newName);
            } catch (ServerAccessException ex) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
            }
        }

    }

    /**
     * Creates a plain tree under the stored node through the tree servlet after asking for its
     * name.
     */
    private static class CreateTreeAction extends ClientUserAction {

        private final TreeDataNode node;

        private CreateTreeAction(final UIContext context, final TreeDataNode node) {
            super(context, UIText.DE("Verzeichnisstruktur"));
            setSymbol(Symbol.SQUARE_YELLOW_16);
            this.node = node;
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            final Data treeElementName = UIText.DE("Verzeichnisstruktur");
            final Name newName = AbstractNewElementOKCancelDialogCreator.showDialogForNewName(getUIContext(), treeElementName);
            if (newName.isNIL()) {
                return;
            }
            try {
                final TreeServlet servlet = ServletAccess.get(TreeServlet.class);
                servlet.createTree(node.getObjectID(), newName);
            } catch (ServerAccessException ex) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
            }
        }

    }

    /**
     * Opens the general-ledger or sub-ledger creation dialog for the stored node; the ledger type
     * and dialog flag fixed at construction decide the label, symbol and dialog.
     */
    private static final class CreateLedgerAction extends ClientUserAction {

        private final TreeDataNode node;
        private final LedgerType ledgerType;
        private final boolean dialogFlag;

        private CreateLedgerAction(final UIContext context, final TreeDataNode node, final LedgerType ledgerType, final boolean dialogFlag) {
            super(context, LedgerType.getName(ledgerType, dialogFlag), LedgerType.getSymbol(ledgerType, dialogFlag));
            // Unlike the other actions here, this one explicitly marks itself as access-permitted.
            setAccessPermitted(true);
            this.dialogFlag = dialogFlag;
            this.node = node;
            this.ledgerType = ledgerType;
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            // Only GENERAL_LEDGER opens the general-ledger dialog; every other ledger type,
            // including SUB_LEDGER, goes to the sub-ledger dialog.
            if (ledgerType == LedgerType.GENERAL_LEDGER) {
                CreateGeneralLedgerDialogCreator.showDialog(getUIContext(), node, dialogFlag);
            } else {
                CreateSubLedgerDialogCreator.showDialog(getUIContext(), node, dialogFlag);
            }
        }
    }

    /**
     * Opens the transaction-category workspace dialog with the stored node; creation is left to
     * that dialog.
     */
    private static final class CreateTransactionCategoryAction extends ClientUserAction {

        private final TreeDataNode node;

        private CreateTransactionCategoryAction(final UIContext context, final TreeDataNode node) {
            super(context, UIText.DE("Spiegel"), Symbol.BULLET_BLUE_16);
            this.node = node;
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            NewTransactionCategoryWorkspaceDialogCreator.showDialog(getUIContext(), node);
        }
    }

    /**
     * Node rules for the workspace tree, plus a sort check that needs the view model to count
     * children.
     */
    private static final class WorkspaceManagerSelection extends TreeDataNodeSelection {

        private final AbstractLNTreeTableViewModel model;

        public WorkspaceManagerSelection(final LNTreeTableSelection selection, final AbstractLNTreeTableViewModel model) {
            super(selection);
            this.model = model;
        }

        @Override
        protected boolean isNewActionable(final TreeDataNode node) {
            // Every node, including the root, may receive new elements as far as this selection is
            // concerned.
            return true;
        }

        @Override
        protected boolean isCuttable(final TreeDataNode node) {
            // Everything except the root can be cut.
            return !isRoot(node);
        }

        @Override
        protected boolean isDeletable(final TreeDataNode node) {
            // Delegates to the shared static check so the deletion rule lives in one place.
            return isDeletableNode(node);
        }

        @Override
        protected boolean isCopyable(final TreeDataNode node) {
            // Every node can be copied, but never as a hyperlink.
            return true;
        }

        @Override
        protected boolean isCopyableAsHyperlink(final TreeDataNode node) {
            return false;
        }

        @Override
        protected boolean isRenamable(final TreeDataNode node) {
            // The root and the welcome section keep their names; all other nodes can be renamed.
            return !isRoot(node) && !isWelcomeSectionNode(node);
        }

        @Override
        protected boolean isPastable(final TreeDataNode source, final TreeDataNode target, final byte dnDAction) {
            // Only a move of a folder node onto a non-root target qualifies; a copy, a non-folder
            // source or the root as target returns false.
            if ((dnDAction == DnDConstants.ACTION_MOVE) && (source instanceof FolderTreeDataNode) && !isRoot(target)) {
                // The target must also be a workspace element, a default workspace folder or the
                // welcome section; for example, moving a folder onto a folder of another class
                // fails.
                return target instanceof WorkspaceElementTreeDataNode
                        || isDefaultWorkspaceFolder(target) || isWelcomeSectionNode(target);
            }
            return false;
        }

        @Override
        public boolean isSortActionEnabled() {
            // Sorting acts on the children of a single current node, so multi-selection disables
            // it.
            if (isMultiNodeSelection()) {
                return false;
            }
            // At least two children are needed, since a single child leaves nothing to reorder;
            // one child gives false and three give true.
            return model.getChildCount(getCurrentNode()) > 1;
        }
    }
    
    /**
     * Creates a workspace backed by an app the user picks from the apps that are both
     * workspace-integrated and licensed.
     */
    private static class CreateAppWorkspaceAction extends ClientUserAction {

        private final TreeDataNode node;

        private CreateAppWorkspaceAction(final UIContext context, final TreeDataNode node) {
            super(context, UIText.DE("App"));
            setSymbol(Symbol.SQUARE_YELLOW_16);
            this.node = node;
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            final List<AppDescriptor> allAppDescriptors = YouniversalAppsClientComponent.instance().getAllAppDescriptors();
            // Keeps only descriptors whose integration type is WORKSPACE and that the current
            // license covers according to LicenseTools.
            final List<AppDescriptor> filteredAppDescriptors = allAppDescriptors.stream()
                    .filter(d -> d.getAppIntegrationType() == AppIntegrationType.WORKSPACE && LicenseTools.isLicensed(SarahAccessBridge.getInstance().getLicense(), d))
                    .collect(Collectors.toList());
            // With no matching app, an information message is shown instead of an empty selection
            // dialog, and nothing is created.
            if (filteredAppDescriptors.isEmpty()) {
                final Data title = UIText.DE("App w\u00e4hlen");
                final Data message = UIText.DE("Es sind keine Apps vorhanden.");
                LNOptionPane.showInformationMessage(getOwner(), title, message);
            } else {
                final SelectAppDialog dialog = new SelectAppDialog(getUIContext(), filteredAppDescriptors);
                dialog.showDialog();
                // A cancelled selection ends the action silently.
                if (!dialog.isCanceled()) {
                    final AppDescriptor descriptor = dialog.getSelectedApp();
                    final String name = dialog.getName();
                    try {
                        final YouniversalAppsServlet servlet = ServletAccess.get(YouniversalAppsServlet.class);
                        // The server receives the parent node's object id, the raw value of the
                        // chosen app's id and the name entered in the dialog.
                        servlet.createYouniversalAppWorkspace(node.getObjectID(), descriptor.getAppId().value, name);
                    } catch (final ServerAccessException ex) {
                        ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
                    }
                }
            }
        }

    }
    
}
