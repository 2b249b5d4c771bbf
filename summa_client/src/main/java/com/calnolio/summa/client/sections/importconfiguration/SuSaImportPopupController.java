/*
 * Builds the context-menu actions for the import configuration tree, deciding which actions each
 * kind of node offers and whether each one is enabled. Nodes are told apart only by their delegate
 * class name string, plus object IDs -11 and -75 for a few special nodes. The nested selection
 * class answers per-node questions about new, copy, cut, paste, rename, delete and close, and the
 * controller reads those answers when it enables actions. The controller picks an action set per
 * node kind and fills the folder "new" list and the element list. Permissions come from
 * SecurityManager.current() and depend on the root configuration folder found by walking up parent
 * links.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.misc.HierarchyFolderElementPopupController;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.summa.client.sections.importconfiguration.accountframework.AccountFrameworkUserActions;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.SummaPermissions.ImportPermissions;
import com.calnolio.summa.shared.datamodel.ValuationLevelTreeDataModel;
import com.calnolio.summa.shared.treedatanodes.SuSaImportTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.Arrays;
import java.util.List;

import static java.util.Arrays.asList;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Special controller to handle pop-up actions of the import configuration section.
 */
public class SuSaImportPopupController extends HierarchyFolderElementPopupController<SuSaImportPopupController.MySelection> {

  /**
   * stores the selection status of the tree model's nodes and returns info for available user actions.
   */
  public static final class MySelection extends TreeDataNodeSelection {

    /**
     * Tree model the selection was created for; getChildCount and isRoot delegate to it, so the
     * selection always judges nodes against the tree currently shown.
     */
    private final AbstractLNTreeTableViewModel viewModel;

    /**
     * Private, so instances come only from getTreeDataNodeSelection, which builds a fresh
     * selection from the table context each time it is called.
     */
    private MySelection(final LNTreeTableSelection selection, final AbstractLNTreeTableViewModel viewModel) {
      super(selection);
      this.viewModel = viewModel;
    }

    /*
     * (non-Javadoc)
     * @seecom.calnolio.sarah.client.tree.TreeDataNodeSelection#isNewActionable(com.calnolio.identifiable.shared.
     * datamodel.TreeDataNode)
     */
    @Override
    protected boolean isNewActionable(final TreeDataNode node) {
      // Plain folders, the three root configuration folders and nested configuration folders can
      // hold new children; data elements and imports cannot.
      return node instanceof FolderTreeDataNode || isRootFolderNode(node) ||
          isConfigurationFolderNode(node);
    }

    /*
     * (non-Javadoc)
     * @see com.calnolio.sarah.client.tree.TreeDataNodeSelection#isCopyable(com.calnolio.identifiable.shared.
     * datamodel.TreeDataNode)
     */
    @Override
    protected boolean isCopyable(final TreeDataNode node) {
      // imports and the node with ID -11 are never copyable
      return node.getObjectID() != -11L &&
          !node.getDelegateClass().equals(
              "com.calnolio.summa.database.model.susaimport.SuSaImport");
    }

    /*
     * (non-Javadoc)
     * @seecom.calnolio.sarah.client.tree.TreeDataNodeSelection#isCopyableAsHyperlink(com.calnolio.identifiable.shared
     * .datamodel.TreeDataNode)
     */
    @Override
    protected boolean isCopyableAsHyperlink(final TreeDataNode node) {
      // Every node except the one with ID -11 can be copied as a hyperlink, imports included,
      // unlike isCopyable.
      return (node.getObjectID() != -11L);
    }

    /*
     * (non-Javadoc)
     * @seecom.calnolio.sarah.client.tree.TreeDataNodeSelection#isRenamable(com.calnolio.identifiable.shared.
     * datamodel.TreeDataNode)
     */
    @Override
    protected boolean isRenamable(final TreeDataNode node) {
      // Configuration folders can be renamed without any permission check, because the ||
      // short-circuits; any other node needs EDIT_IMPORT, must not have ID -11 and must not be a
      // root configuration folder.
      return isConfigurationFolderNode(node) || (com.calnolio.permission.SecurityManager.current()
          .hasPermission(ImportPermissions.EDIT_IMPORT) && node.getObjectID() != -11L &&
          !isRootFolderNode(node));
    }

    /*
     * (non-Javadoc)
     * @seecom.calnolio.sarah.client.tree.TreeDataNodeSelection#isDeletable(com.calnolio.identifiable.shared.
     * datamodel.TreeDataNode)
     */
    @Override
    protected boolean isDeletable(final TreeDataNode node) {
      // root folder nodes are never deletable
      if (isRootFolderNode(node)) {
        // Checked before the class comparison, so a selected root folder is never deletable even
        // when the current node is also a root folder of the same class.
        return false;
      }
      // A node is deletable only if its delegate class equals that of the current node. For
      // example, with a data source as the current node, a selected assignment table in the same
      // selection fails this test.
      return Util.equals(node.getDelegateClass(), getCurrentNode().getDelegateClass()) &&
              node.getObjectID() != -11L;
    }

    /*
     * (non-Javadoc)
     * @see com.calnolio.sarah.client.tree.TreeDataNodeSelection#isCuttable(com.calnolio.identifiable.shared.
     * datamodel.TreeDataNode)
     */
    @Override
    protected boolean isCuttable(final TreeDataNode node) {
      // Imports (not ID -11), folders and the data elements (data source, assignment table,
      // account framework) can be cut; root configuration folders are not folder instances here
      // only if they fail the instanceof test, so the class checks decide.
      return isSuSaImportElement(node) || node instanceof FolderTreeDataNode || isDataElementNode(node);
    }

    /*
     * (non-Javadoc)
     * @see com.calnolio.sarah.client.tree.TreeDataNodeSelection#isPastable(com.calnolio.identifiable.shared.
     * datamodel.TreeDataNode, com.calnolio.identifiable.shared.datamodel.TreeDataNode, byte)
     */
    @Override
    protected boolean isPastable(final TreeDataNode node, final TreeDataNode nodeToCopy, final byte cutOrCopy) {
      // Only folder nodes can be paste targets; pasting onto a data element or an import is always
      // refused.
      if (!(node instanceof FolderTreeDataNode)) {
        return false;
      }

      // Imports, and import folders not sitting directly under the node with ID -75, may be pasted
      // only into an import folder. This check runs before the target check below, so such nodes
      // never reach the configuration-folder rules.
      if (isSuSaImportElement(nodeToCopy) || (isImportFolderNode(nodeToCopy) && !isChildOfRootNode(nodeToCopy))) {
        // paste is only possible if target node is import folder
        return isImportFolderNode(node);
      }

      // Configuration and root configuration folders accept only matching configuration content;
      // any other target, such as an import folder receiving a data source, falls through to
      // false.
      if (isConfigurationFolderNode(node) || isRootFolderNode(node)) {
          return canPasteInto(node, nodeToCopy);
      }

      return false;
    }

    /**
     * checks whether the node may be pasted into the given configuration folder, i.e. both belong to the same
     * kind of configuration root folder.
     */
    private boolean canPasteInto(final TreeDataNode target, final TreeDataNode nodeToPaste) {
      // Resolves the root configuration folder class the target sits under. For example, a
      // configuration folder inside a configuration folder under the data-source root yields the
      // data-source root class.
      final String targetClass = getNodeClassBelowConfigurationFolder(target);
      if (isConfigurationFolderNode(nodeToPaste)) {
        // A moved configuration folder must resolve to the same root class as the target, so a
        // folder from the assignment-table branch cannot go into the data-source branch.
        return targetClass.equals(getNodeClassBelowConfigurationFolder(nodeToPaste));
      }
      // Each root class accepts only its own element kind: data sources, including the script, app
      // and FWH variants, go under the data-source root; assignment tables and account frameworks
      // go under theirs.
      return isDataSourceRootFolderClass(targetClass) && isDataSourceNode(nodeToPaste)
          || isAssignmentTableRootFolderClass(targetClass) && isAssignmentTableNode(nodeToPaste)
          || isAccountFrameworkRootFolderClass(targetClass) && isAccountFrameworkNode(nodeToPaste);
    }

    /*
     * (non-Javadoc)
     * @see com.calnolio.sarah.client.tree.TreeDataNodeSelection#getChildCount(java.lang.Object)
     */
    @Override
    protected int getChildCount(final Object parent) {
      // Child counts come from the view model rather than from the node, so they match what the
      // tree table shows.
      return viewModel.getChildCount(parent);
    }

    /*
     * (non-Javadoc)
     * @see com.calnolio.sarah.client.tree.TreeDataNodeSelection#isRoot(java.lang.Object)
     */
    @Override
    protected boolean isRoot(final Object node) {
      // A node counts as root only when it equals the view model's root object.
      return Util.equals(node, viewModel.getRoot());
    }

    /**
     * Unlike isSuSaImportNode, this also excludes the node with ID -11, so that node is never
     * treated as a cuttable, pastable or closable import.
     */
    private boolean isSuSaImportElement(final TreeDataNode node) {
      return (Util.equals("com.calnolio.summa.database.model.susaimport.SuSaImport",
          node.getDelegateClass())) && (node.getObjectID() != -11L);
    }

    /**
     * checks whether the close action is enabled for the current selection. Only enabled if all selected
     * nodes are imports that are not closed.
     * 
     * @return True if the close action is enabled, false otherwise.
     */
    public boolean isCloseActionEnabled() {
      // An empty selection skips the loop and returns true, so callers combine this with other
      // checks such as isElementEditingPermitted.
      for (final TreeDataNode tdn : getSelectedNodes()) {
        // The || short-circuits, so the cast to SuSaImportTreeDataNode is reached only for nodes
        // that passed isSuSaImportElement; one closed import disables the action for the whole
        // selection.
        if (!isSuSaImportElement(tdn) || ((SuSaImportTreeDataNode) tdn).isClosed()) {
          return false;
        }
      }

      // Reached only when every selected node is an open import.
      return true;
    }

    /**
     * Matches by class name only and ignores the object ID; the delete hook and
     * fillUserActionListForNode use it to route import nodes.
     */
    private boolean isSuSaImportNode(TreeDataNode node) {
      return "com.calnolio.summa.database.model.susaimport.SuSaImport".equals(node.getDelegateClass());
    }

    /**
     * Calls equals on the delegate class, so this requires a non-null delegate class.
     */
    private boolean isImportFolderNode(final TreeDataNode node) {
      return node.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.ImportFolder");
    }

    private boolean isChildOfRootNode(final TreeDataNode node) {
      // A node without a parent yields false rather than failing.
      return node.getParent() != null && node.getParent().getObjectID() == -75L;
    }

    private boolean isAssignmentTableNode(final TreeDataNode node) {
      return "com.calnolio.summa.database.model.susaimport.SuSaAssignmentTable".equals(node.getDelegateClass());
    }

    private boolean isDataSourceNode(final TreeDataNode node) {
      // Accepts four data-source delegate classes; a new data-source class must be added here or
      // it will not be cuttable, pastable or routed to the data-source actions.
      return "com.calnolio.summa.database.model.susaimport.DataSource".equals(node.getDelegateClass())
          || "com.calnolio.summa.database.model.susaimport.LNScriptDataSource".equals(node.getDelegateClass())
          || "com.calnolio.summa.database.model.susaimport.LNAppDataSource".equals(node.getDelegateClass())
          || "com.calnolio.summa.database.model.susaimport.LNFWHDataSource".equals(node.getDelegateClass());
    }

    private boolean isAccountFrameworkNode(final TreeDataNode node) {
      return "com.calnolio.summa.database.model.susaimport.AccountFramework".equals(node.getDelegateClass());
    }

    private boolean isRootFolderNode(final TreeDataNode node) {
      String delegate = node.getDelegateClass();
      // True for any of the three root configuration folder classes; these folders are never
      // deletable and cannot be renamed through the permission branch.
      return isDataSourceRootFolderClass(delegate) || isAssignmentTableRootFolderClass(delegate) ||
          isAccountFrameworkRootFolderClass(delegate);
    }

    private boolean isConfigurationFolderNode(TreeDataNode node) {
      // Matches exactly the class returned by getInstantiationClassName for folders created
      // outside import folders.
      return node.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.ImportConfigurationFolder");
    }

    /**
     * checks if the node corresponds to one of the data elements - data source, assignment table, account
     * framework.
     */
    private boolean isDataElementNode(TreeDataNode node) {
        // Groups the three element kinds checked by isCuttable; imports are not included here.
        return isAccountFrameworkNode(node) || isAssignmentTableNode(node) ||
              isDataSourceNode(node);
    }
  }

  // ************************************************************************
  //                             Constructors and Initialization
  // ************************************************************************

  /**
   * Creates the pop up menu for the controller.
   * 
   * @param viewModel
   *            The view model that is managed by the controller.
   * @param context
   *            The context that holds information about the section, the user, etc.
   */
  public SuSaImportPopupController(final ImportTreeViewModel viewModel, UIContext context) {
    // The constructor takes the import-specific view model type, so the later casts of
    // getTreeViewModel to ImportTreeViewModel hold for controllers built here.
    super(context, viewModel);
  }

  @Override
  public void addAdditionalActions(UserActionList actions, FolderTreeDataNode node, MySelection selection) {
    // Configuration folders are first resolved to their root class, so the import action also
    // appears on folders nested anywhere inside the account-framework branch.
    if (isAccountFrameworkRootFolderClass(getNodeClassBelowConfigurationFolder(node))) {
      final UserAction importAccountFrameworkAction = new AccountFrameworkUserActions.ImportAccountFrameworkUserAction(getUIContext(), node);
      // Enabled only when new children are allowed for the selection and the user holds
      // EDIT_ACCOUNT_FRAMEWORK; without the permission the action is still listed but disabled.
      importAccountFrameworkAction.setEnabled(selection.isNewActionEnabled() && com.calnolio.permission.SecurityManager.current().
          hasPermission(ImportPermissions.EDIT_ACCOUNT_FRAMEWORK));
      actions.add(importAccountFrameworkAction);
    }
  }
  
  @Override
  protected MySelection getTreeDataNodeSelection(final LNTreeTableContext context) {
    // The cast assumes the controller's tree view model is an AbstractLNTreeTableViewModel; the
    // selection keeps it for child counts and the root check.
    return new MySelection(context.getSelection(), (AbstractLNTreeTableViewModel) getTreeViewModel());
  }

  @Override
  protected void fillUserActionListForNode(UserActionList actionList, LNTreeTableContext context,
                                           MySelection selection, TreeDataNode node) {
    // Checked in this order, the first matching class wins. Folders and imports use the inherited
    // action list (a folder's Neu list first); other nodes add nothing here.
    if (selection.isDataSourceNode(node)) {
      // Data sources get their own full action set, and the inherited list is not used for them.
      addDataSourceActions(actionList, selection);
    }
    else if (selection.isAssignmentTableNode(node)) {
      addAssignmentTableActions(actionList, selection);
    }
    else if (selection.isAccountFrameworkNode(node)) {
      addAccountFrameworkActions(actionList, selection);
    } else if (selection.isSuSaImportNode(node) || node instanceof FolderTreeDataNode) {
    	// Only these two kinds reach the inherited list; root configuration folders are included
    	// because they pass the folder instanceof check.
    	super.fillUserActionListForNode(actionList, context, selection, node);
    }
  }

  /**
   * Replaces the delete user action for imports with the import specific delete action.
   *
   * <p>{@inheritDoc}
   */
  @Override
  protected UserAction getDeleteUserActionForElement(final @NotNull MySelection selection, final LNTreeTableContext context) {
    // The choice depends on the current node only, yet the action receives every selected node;
    // whether deleting is allowed still comes from the per-node isDeletable rules.
    if (selection.isSuSaImportNode(selection.getCurrentNode())) {
      UserAction action = new DeleteImportAction(context.getUIContext(), asList(selection.getSelectedNodes()));
      action.setEnabled(selection.isDeleteActionEnabled());
      return action;
    }
    return super.getDeleteUserActionForElement(selection, context);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.calnolio.sarah.client.misc.HierarchyFolderElementPopupController#addUserActionsToFolderNewList(com.calnolio.
   * lisa.useraction.UserActionList, com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode,
   * com.calnolio.sarah.client.tree.TreeDataNodeSelection)
   */
  @Override
  protected void addUserActionsToFolderNewList(final UserActionList actionList,
                                               final FolderTreeDataNode node,
                                               final MySelection selection) {
    // Import folders offer only the new-import action; the early return keeps the configuration
    // actions below from ever showing on them.
    if (node.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.ImportFolder")) {
      // Without EDIT_IMPORT the list gets nothing, so the user sees no new-import entry rather
      // than a disabled one.
      if (!(com.calnolio.permission.SecurityManager.current().hasPermission(ImportPermissions.EDIT_IMPORT))) {
        return;
      }

      // At least one valuation level, counting delta levels, must pass the access check; otherwise
      // the action is left out.
      if (!isValuationLevelAccessible()) {
        return;
      }

      final UserAction newMainAction = new ImportConfigurationActions.NewImportAction(getUIContext(),
              (ImportTreeViewModel) getTreeViewModel(), node);
      actionList.add(newMainAction);
      return;
    }
    
    // add import configuration actions
    String configClass = getNodeClassBelowConfigurationFolder(node);
    // The data-source action is checked before the ledger test below, so it is offered even when
    // no general ledger exists.
    if (isDataSourceRootFolderClass(configClass) && com.calnolio.permission.SecurityManager.current().hasPermission(
        ImportPermissions.EDIT_DATA_SOURCE)) {
      final UserAction dataFileAction = new ImportConfigurationActions.AddParserDataSourceAction(getUIContext(),
          (ImportTreeViewModel) getTreeViewModel(), node);
      actionList.add(dataFileAction);
    }

    // no further actions without general ledgers
    if (StatisticsUtil.createLedgerList(StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER).isEmpty()) {
      return;
    }

    // configClass can match only one root class, so at most one of these two actions is added.
    if (isAssignmentTableRootFolderClass(configClass) && com.calnolio.permission.SecurityManager.current().hasPermission(
        ImportPermissions.EDIT_ASSIGNMENT_TABLE)) {
      final UserAction assignmentAction = new ImportConfigurationActions.AssignmentTableAction(getUIContext(), node);
      actionList.add(assignmentAction);
    }
    else if (isAccountFrameworkRootFolderClass(configClass) && com.calnolio.permission.SecurityManager.current().hasPermission(
        ImportPermissions.EDIT_ACCOUNT_FRAMEWORK)) {
      final UserAction failAction = new AccountFrameworkUserActions.NewAccountFrameworkUserAction(getUIContext(), node);
      actionList.add(failAction);
    }
  }

  /**
   * Adds the close action for the selected imports.
   *
   * @param actionList the list to add user actions to
   * @param node the selected node in the table
   * @param selection the multi node selection
   */
  @Override
  protected void addUserActionsToElementList(final UserActionList actionList,
                                             final TreeDataNode node,
                                             final MySelection selection) {

    // Computed from the current node's root permission and from the absence of any PersistentApp
    // node in the selection.
    final boolean enabled = isElementEditingPermitted(selection);

    // The separator sets the close action apart from the entries added before it in the list.
    actionList.addSeparator();

    final UserAction actionImportAction = new ImportConfigurationActions.CloseImportsAction(getUIContext(),
            Arrays.asList(selection.getSelectedNodes()));
    // The close action is shown even when disabled; it needs both the editing permission and an
    // all-open import selection.
    actionImportAction.setEnabled(enabled && selection.isCloseActionEnabled());
    actionList.add(actionImportAction);
  }

  @Override
  protected String getInstantiationClassName(FolderTreeDataNode node) {
    // Folders created inside import folders keep the inherited class; every other "new folder"
    // becomes an ImportConfigurationFolder, which the paste and rename rules treat as
    // configuration content.
    if (node.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.ImportFolder")) {
      return super.getInstantiationClassName(node);
    }
    return "com.calnolio.summa.database.model.susaimport.ImportConfigurationFolder";
  }

  /**
   * returns if one can edit the selected import environment node.
   *
   * <p>{@inheritDoc}
   */
  @Override
  protected boolean isElementEditingPermitted(final MySelection selection) {
    // Only the current node decides which permission is needed, so a multi-selection is judged by
    // the branch its current node belongs to.
    final TreeDataNode current = selection.getCurrentNode();
    // getRequiredPermission throws IllegalArgumentException when the current node is outside the
    // four known branches.
    if (!com.calnolio.permission.SecurityManager.current().hasPermission(getRequiredPermission(current))) {
      return false;
    }

    for (TreeDataNode tdn : selection.getSelectedNodes()) {
      // A single PersistentApp node anywhere in the selection disables editing for the whole
      // selection.
      if (isPersistentAppNode(tdn)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns the edit permission required for the root folder the node belongs to.
   */
  static Permission getRequiredPermission(final TreeDataNode node) {
    // The branch is decided by the topmost ancestor below the node with ID -75. For example, a
    // data source inside two configuration folders under the data-source root resolves to
    // EDIT_DATA_SOURCE.
    final String root = getRootDelegateClass(node);
    if (isDataSourceRootFolderClass(root)) {
      return ImportPermissions.EDIT_DATA_SOURCE;
    }
    if (isAccountFrameworkRootFolderClass(root)) {
      return ImportPermissions.EDIT_ACCOUNT_FRAMEWORK;
    }
    if (isAssignmentTableRootFolderClass(root)) {
      return ImportPermissions.EDIT_ASSIGNMENT_TABLE;
    }
    if (isImportFolderClass(root)) {
      return ImportPermissions.EDIT_IMPORT;
    }
    // Any root class other than the four handled above ends here, which callers do not catch.
    throw new IllegalArgumentException("snh: unknown TreeDataNode for DataImportSection!");
  }

  private boolean isPersistentAppNode(final TreeDataNode node) {
    // Exact class-name match; these nodes block element editing in isElementEditingPermitted.
    return node.getDelegateClass().equals("com.calnolio.sarah.database.apps.PersistentApp");
  }

  private static String getRootDelegateClass(TreeDataNode node) {
    // walk up until the parent is the node with ID -75
    while (node.getParent().getObjectID() != -75L) {
      // Each step dereferences the parent, so the node must have an ancestor whose parent has ID
      // -75. A node whose own parent has that ID is returned unchanged.
      node = node.getParent();
    }

    return node.getDelegateClass();
  }

  // ************************************************************************
  //                             Actions
  // ************************************************************************

  private void addDataSourceActions(final UserActionList actions, MySelection selection) {
    // One permission read serves cut, delete and rename; copy and copy-link ignore it and depend
    // only on the selection rules.
    final boolean enabled = SecurityManager.current().hasPermission(ImportPermissions.EDIT_DATA_SOURCE);

    // cut & copy
    final UserAction cutAction = new SarahUserActions.CutAllUserAction(
            getUIContext(), this, asList(selection.getSelectedNodes()));
    // Cut also needs every selected node to pass isCuttable, and the controller is passed so the
    // cut can be tracked for a later paste.
    cutAction.setEnabled(enabled && selection.isCutActionEnabled());
    actions.add(cutAction);

    final UserAction copyAction = new SarahUserActions.CopyAllUserAction(
            getUIContext(), asList(selection.getSelectedNodes()));
    // Copy is not tied to EDIT_DATA_SOURCE, so users without edit rights can still copy.
    copyAction.setEnabled(selection.isCopyActionEnabled());
    actions.add(copyAction);

    // copy link
    final UserAction copyLinkAction = new SarahUserActions.CopyAllAsHyperLinkUserAction(getUIContext(),
            asList(selection.getSelectedNodes()));
    copyLinkAction.setEnabled(selection.isCopyAsHyperlinkActionEnabled());
    actions.add(copyLinkAction);

    // delete
    final UserAction deleteAction = new SarahUserActions.DeleteAllUserAction(getUIContext(),
            asList(selection.getSelectedNodes()));
    // Delete also requires every selected node to share the current node's delegate class,
    // according to isDeletable.
    deleteAction.setEnabled(enabled && selection.isDeleteActionEnabled());
    actions.add(deleteAction);

    // rename
    actions.addSeparator();
    // Only the current node is renamed, even in a multi-selection; the text argument gives the
    // rename its title.
    final UserAction renameAction = new SarahUserActions.RenameUserAction(getUIContext(), selection.getCurrentNode(),
            (Data) UIText.DE("Datenquelle umbenennen"));
    // Rename also needs isRenamable, which for data sources comes down to EDIT_IMPORT and the -11
    // and root-folder exclusions.
    renameAction.setEnabled(enabled && selection.isRenameActionEnabled());
    actions.add(renameAction);
  }

  private void addAssignmentTableActions(final UserActionList actions, MySelection selection) {
    // Read once so that the rename below targets the node that was current when the menu was
    // built.
    final TreeDataNode node = selection.getCurrentNode();
    // This method follows the same scheme as addDataSourceActions, but it is gated by the
    // assignment-table permission.
    final boolean enabled = SecurityManager.current().hasPermission(ImportPermissions.EDIT_ASSIGNMENT_TABLE);

    // cut & copy
    final UserAction cutAction = new SarahUserActions.CutAllUserAction(
            getUIContext(), this, asList(selection.getSelectedNodes()));
    // Same rule as for data sources: both the permission and per-node cuttability are needed.
    cutAction.setEnabled(enabled && selection.isCutActionEnabled());
    actions.add(cutAction);

    final UserAction copyAction = new SarahUserActions.CopyAllUserAction(
            getUIContext(), asList(selection.getSelectedNodes()));
    // Copy depends only on isCopyable, which excludes imports and the node with ID -11.
    copyAction.setEnabled(selection.isCopyActionEnabled());
    actions.add(copyAction);

    // copy link
    final UserAction copyLinkAction = new SarahUserActions.CopyAllAsHyperLinkUserAction(getUIContext(),
            asList(selection.getSelectedNodes()));
    copyLinkAction.setEnabled(selection.isCopyAsHyperlinkActionEnabled());
    actions.add(copyLinkAction);

    // delete
    final UserAction deleteAction = new SarahUserActions.DeleteAllUserAction(getUIContext(),
            asList(selection.getSelectedNodes()));
    // Permission and shared delegate class are both required, as in the data-source menu.
    deleteAction.setEnabled(enabled && selection.isDeleteActionEnabled());
    actions.add(deleteAction);

    // rename
    actions.addSeparator();
    final UserAction renameAction =
        new SarahUserActions.RenameUserAction(getUIContext(), node, (Data) UIText.DE("Zuordnungstabelle umbenennen"));
    // Needs the assignment-table permission plus isRenamable.
    renameAction.setEnabled(enabled && selection.isRenameActionEnabled());
    actions.add(renameAction);
  }

  private void addAccountFrameworkActions(final UserActionList actions, MySelection selection) {
    // This permission gates export, cut, delete and rename in the account-framework menu.
    final boolean enabled = SecurityManager.current().hasPermission(ImportPermissions.EDIT_ACCOUNT_FRAMEWORK);

    // export is only enabled for a single node selection
    UserAction exportAction = new AccountFrameworkUserActions.ExportAccountFrameworkUserAction(this.getUIContext(),
        selection.getCurrentNode());
    // A multi-selection disables export, because the action receives only the current node.
    exportAction.setEnabled(!selection.isMultiNodeSelection() && enabled);
    actions.add(exportAction);

    // cut & copy
    final UserAction cutAction = new SarahUserActions.CutAllUserAction(
            getUIContext(), this, asList(selection.getSelectedNodes()));
    // The account-framework menu uses the same cut rules as the other element menus.
    cutAction.setEnabled(enabled && selection.isCutActionEnabled());
    actions.add(cutAction);

    final UserAction copyAction = new SarahUserActions.CopyAllUserAction(
            getUIContext(), asList(selection.getSelectedNodes()));
    // Copy ignores the account-framework permission.
    copyAction.setEnabled(selection.isCopyActionEnabled());
    actions.add(copyAction);

    // copy link
    final UserAction copyLinkAction = new SarahUserActions.CopyAllAsHyperLinkUserAction(getUIContext(),
            asList(selection.getSelectedNodes()));
    copyLinkAction.setEnabled(selection.isCopyAsHyperlinkActionEnabled());
    actions.add(copyLinkAction);

    // delete
    final UserAction deleteAction = new SarahUserActions.DeleteAllUserAction(getUIContext(),
            asList(selection.getSelectedNodes()));
    // Same delete rule as for the other element kinds, with the operands in the other order.
    deleteAction.setEnabled(selection.isDeleteActionEnabled() && enabled);
    actions.add(deleteAction);

    // rename
    actions.addSeparator();
    final UserAction renameAction =
        new SarahUserActions.RenameUserAction(getUIContext(), selection.getCurrentNode());
    renameAction.setEnabled(selection.isRenameActionEnabled() && enabled);
    actions.add(renameAction);
  }

  // ************************************************************************
  //                               static
  // ************************************************************************

  /**
   * Checks whether all nodes are taskable.
   *
   * @param nodes
   *            the nodes of the multi selection
   * @return true if all nodes are taskable, false otherwise
   */
  private static boolean allNodesTaskable(final TreeDataNode[] nodes) {
    // An empty array returns true because the loop body never runs.
    for (TreeDataNode node : nodes) {
      if (!node.isTaskable()) {
        return false;
      }
    }
    return true;
  }

  private static boolean isValuationLevelAccessible() {
    // collect all valuation levels including the delta valuation levels
    final List<ValuationLevelTreeDataNode> tdns = DimensionAccess.getInstance()
        .getValuationLevelTreeDataModel().createValuationLevelList(
            new ValuationLevelTreeDataModel.Include[] {ValuationLevelTreeDataModel.Include.DELTA_VALUATION_LEVELS});

    for (ValuationLevelTreeDataNode vlTdn : tdns) {
      // Returns at the first granted level; an empty list returns false and hides the new-import
      // action.
      if (SummaPermissions.isValuationLevelAccessPermissionGranted(vlTdn, true)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Walks up past all import configuration folders and returns the delegate class of the first other node.
   */
  private static String getNodeClassBelowConfigurationFolder(TreeDataNode node) {
    // Loops while the node is a configuration folder, so a node that is not one returns its own
    // class. The loop needs a non-configuration ancestor, or a null parent would be dereferenced.
    while (isImportConfigurationFolderClass(node.getDelegateClass())) {
      node = node.getParent();
    }
    return node.getDelegateClass();
  }

  private static boolean isImportConfigurationFolderClass(final String delegateClass) {
    // Calls equals on the argument, so null input is not allowed; the other class checks below
    // work the same way.
    return delegateClass.equals("com.calnolio.summa.database.model.susaimport.ImportConfigurationFolder");
  }

  private static boolean isDataSourceRootFolderClass(final String delegateClass) {
    // Marks the root of the data-source branch; it maps to EDIT_DATA_SOURCE and accepts
    // data-source elements.
    return delegateClass.equals("com.calnolio.summa.database.model.susaimport.DataSourceRootConfigurationFolder");
  }

  private static boolean isAssignmentTableRootFolderClass(final String delegateClass) {
    // Marks the root of the assignment-table branch, which accepts assignment tables and requires
    // EDIT_ASSIGNMENT_TABLE.
    return delegateClass.equals("com.calnolio.summa.database.model.susaimport.AssignmentTableRootConfigurationFolder");
  }

  private static boolean isAccountFrameworkRootFolderClass(final String delegateClass) {
    // Marks the root of the account-framework branch; it also decides whether the
    // account-framework import action is added.
    return delegateClass.equals("com.calnolio.summa.database.model.susaimport.AccountFrameworkRootConfigurationFolder");
  }

  private static boolean isImportFolderClass(final String delegateClass) {
    // Import folders map to EDIT_IMPORT and keep the inherited folder class when a new folder is
    // created inside them.
    return delegateClass.equals("com.calnolio.summa.database.model.susaimport.ImportFolder");
  }
  
}
