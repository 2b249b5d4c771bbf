/*
 * Defines the assignment tab for transaction types, which maps import sources onto nodes of the
 * transaction type tree. Setting up the tree table builds a tree view model over the handler's
 * transaction type model, and that model is then used to build match keys and to pick which node
 * to show. Nodes are told apart by their delegate class name: transaction groups and transaction
 * categories get special handling as sources, as targets, when child types are created on the
 * server, and when the assignment columns are displayed. A start value node stands for its owning
 * group in both directions.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.DefaultExplorerContextImpl;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeTreeViewModel;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeTreeViewModel.StartValueNode;
import com.calnolio.summa.client.sections.transactiontype.controllers.TransactionTypeMenuController;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

final class TransactionTypeAssignmentTable extends TreeAssignmentTableTab {

  /**
   * Set only in createExplorerViewModelAndInitTreeTable; buildKeyToTargetNodeMap and
   * showTargetNode dereference it, so the tree table must be initialised before they run.
   */
  private TransactionTypeTreeViewModel treeViewModel;

  TransactionTypeAssignmentTable(ActionListener detailPanelContext) {
    super(UIText.DE("Bewegungsarten"), detailPanelContext);
  }

  @Override
  public AutoAssignmentMessage getAutoAssignType() {
    return AutoAssignmentMessage.TRANSACTION_TYPE;
  }

  @Override
  public Map<String, IdentifiableView> buildKeyToTargetNodeMap(byte matchingInfo) {
    // Keys come from the node name normalised with matchingInfo. Nodes whose key is null are
    // skipped, and a later node with the same key replaces an earlier one.
    Map<String, IdentifiableView> result = new HashMap<>();
    for (TreeDataNode n : treeViewModel.getTransactionTypes()) {
      String key = AssignmentModeDialog.normalizeKey(n.getName(), matchingInfo);
      if (key != null) {
        result.put(key, n);
      }
    }
    return result;
  }

  @Override
  public IdentifiableView validateTargetNode(IdentifiableView sourceOrTarget, boolean sourceNode) {
    // A null input is rejected in both source mode and target mode.
    if (sourceOrTarget == null) {
      return null;
    }
    // As a source, a group is accepted. A category is accepted only when it has exactly one direct
    // group child, which is the group that creation later uses. Anything else returns null.
    if (sourceNode) {
      if (Util.equals(sourceOrTarget.getDelegateClass(),
          "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup")) {
        return sourceOrTarget;
      }
      if (Util.equals(sourceOrTarget.getDelegateClass(),
          "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory")) {
        assert sourceOrTarget instanceof TreeDataNode;
        List<TreeDataNode> groups = getTransactionGroupChildren((TreeDataNode)sourceOrTarget);
        if (groups.size() == 1) {
          return sourceOrTarget;
        }
      }
      return null;
    }
    // Target mode rejects the tree root, groups and categories. Only nodes below them can be
    // assigned.
    if (sourceOrTarget.getObjectID() == ((IdentifiableView)getTreeTable().getModel().getRoot()).getObjectID()) {
      return null;
    }
    if (Util.equals(sourceOrTarget.getDelegateClass(),
        "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup")) {
      return null;
    }
    if (Util.equals(sourceOrTarget.getDelegateClass(),
        "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory")) {
      return null;
    }
    // A start value node is replaced by its group, so the assignment is recorded on the group.
    if (sourceOrTarget instanceof StartValueNode) {
      return ((StartValueNode)sourceOrTarget).getTransactionGroup();
    }
    return sourceOrTarget;
  }

  @Override
  protected Optional<ServerAccessRunnable> getChildCreateServletRunnable(
      Map<AssignmentTableContainer.Assignment, IdentifiableView> targetNodesToCreateAndAssign,
      @NotNull IdentifiableView sourceOrTarget) {
    // For a group, the runnable creates user-defined types under that group when it is run.
    // putIfAbsent keeps entries that are already in the map and adds only the returned ones.
    if (Util.equals(sourceOrTarget.getDelegateClass(),
        "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup")) {
      // create user defined transaction types
      ServerAccessRunnable createRunnable = () -> {
        ((TransactionTypeServlet)ServletAccess.get(TransactionTypeServlet.class))
            .createUserDefinedTransactionTypes(sourceOrTarget.getObjectID(), targetNodesToCreateAndAssign)
            .forEach(targetNodesToCreateAndAssign::putIfAbsent);
      };
      return Optional.of(createRunnable);
    }
    if (Util.equals(sourceOrTarget.getDelegateClass(),
        "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory")) {
      // The group list is computed now and captured by the runnable. A category with one group
      // creates its types under that group, and a category with zero or several groups falls
      // through to empty.
      List<TreeDataNode> groups = getTransactionGroupChildren((TreeDataNode)sourceOrTarget);
      if (groups.size() == 1) {
        ServerAccessRunnable runnable = () -> {
          ((TransactionTypeServlet)ServletAccess.get(TransactionTypeServlet.class))
              .createUserDefinedTransactionTypes(groups.get(0).getObjectID(), targetNodesToCreateAndAssign)
              .forEach(targetNodesToCreateAndAssign::putIfAbsent);
        };
        return Optional.of(runnable);
      }
    }
    return Optional.empty();
  }

  @Override
  protected void addDataModelListener(DataModelListener listener) {
    // Registers on the same model the tree view wraps, so model changes reach the listener;
    // removal below uses the same model so the pairing matches.
    DataModelAccess.addDataModelListener(TransactionTypeHandler.getInstance().getTransactionTypeModel(), listener);
  }

  @Override
  protected void removeDataModelListener(DataModelListener listener) {
    DataModelAccess.removeDataModelListener(TransactionTypeHandler.getInstance().getTransactionTypeModel(), listener);
  }

  @Override
  protected TransactionTypeTreeViewModel createExplorerViewModelAndInitTreeTable(LNTreeTable treeTable) {
    DefaultExplorerContextImpl treeTableContext = new DefaultExplorerContextImpl(
      this.getDetailPanelContext(),
      treeTable,
      this.getDetailPanelContext().getAppFrameViewConfig()
    );
    // The created model is stored in the field before the controller and tree table are wired to
    // it.
    treeViewModel = TransactionTypeTreeViewModel.createShowTransactionTypes(
            TransactionTypeHandler.getInstance().getTransactionTypeModel(), true, false);
    TransactionTypeMenuController popupController = new TransactionTypeMenuController(treeViewModel, treeTableContext);
    treeViewModel.setUserInteractionController(
        new MyPopupController(popupController, treeTableContext, treeViewModel));

    // The same object serves as the data model and the control model of the tree table.
    treeTable.setModel(treeViewModel);
    treeTable.setControlModel(treeViewModel);
    treeTable.setFormatModel(new NodeFormatModel());
    treeTable.setAddCPMenuItems(false);

    return treeViewModel;
  }

  @Override
  protected final Dimension getDimension() {
    return Dimension.TRANSACTION_TYPE;
  }

  @Override
  protected AssignmentTableContainer.AssignmentMap getAssignmentMap() {
    AssignmentTableContainer assignmentTableContainer =
        ((AssignmentTableContainer)getDpSectionModel().get("assignmentTableContainer"));
    return assignmentTableContainer.getTransactionTypeAssignments();
  }

  @Override
  protected Object getSourceIcon(IdentifiableView node, String sourceString) {
    // For a group, the information icon appears only when the source string differs from the
    // display text "Startwert von '<name>'". For a group named A whose source is "Startwert von
    // 'A'", no icon is returned.
    if (node != null && Util.equals(node.getDelegateClass(),
        "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup")) {
      if (!Util.equals(DisplayDataFormatContextManager.toDisplayString(
          UIText.textDE("Startwert von '%1'").param("%1", node.getNameData()).build()), sourceString)) {
        return new AssignmentTableItem(Text.NIL, Symbol.INFORMATION_16);
      }
      return null;
    }
    return super.getSourceIcon(node, sourceString);
  }

  @Override
  protected void fillUserActionList(UserActionList result, LNTreeTableContext treeTableContext) {
    // The interacted node is cast to TreeDataNode, and no action is added when there is none.
    TreeDataNode selectedNode = (TreeDataNode) treeTableContext.getInteractedCell().getNode();
    if (selectedNode == null) {
      return;
    }
    Collection<AssignmentTableContainer.Assignment> selectedAssignments = getSelectedAssignments();
    // The label is singular for zero or one selected assignment, otherwise it carries the count,
    // e.g. three selected gives "3 Bewegungsarten zuordnen".
    UserAction assignAction = (new AssignmentTableActions.AssignAction(
        getDetailPanelContext(),
        UIText.iif(selectedAssignments.size() <= 1)
            .thenDE("Bewegungsart zuordnen")
            .otherwise("%1 Bewegungsarten zuordnen")
            .param("%1", selectedAssignments.size())
            .build(),
        selectedNode,
        selectedAssignments,
        this,
        isRenameToSourceEnabled()));
    // The action stays listed but is disabled unless at least one assignment is selected and the
    // node passes target validation.
    assignAction.setEnabled(!selectedAssignments.isEmpty() && validateTargetNode(selectedNode, false) != null);
    result.add(assignAction);
  }

  @Override
  protected IdentifiableView getTargetNode(long targetOid) {
    // Searches the whole transaction type model from its root, not the view model, and returns the
    // first node representing the oid.
    return TransactionTypeHandler.getInstance().getTransactionTypeModel().getRoot().searchFirstRepresentant(targetOid);
  }

  @Override
  protected boolean isRenameWithTrimRequested() {
    return true;
  }

  @Override
  protected void showTargetNode(Object targetNode) {
    // A group is swapped for its first start value child. If it has none, the group itself is
    // shown.
    if (targetNode instanceof TreeDataNode &&
        Util.equals(((TreeDataNode)targetNode).getDelegateClass(),
            "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup")) {
      // show the start value node of a group node instead of the group itself
      for (int i = 0; i < treeViewModel.getChildCount(targetNode); i++) {
        Object child = treeViewModel.getChild(targetNode, i);
        if (child instanceof StartValueNode) {
          targetNode = child;
          break;
        }
      }
    }
    super.showTargetNode(targetNode);
  }

  @Override
  protected List<ColumnDefinition> getAllAssignmentsColumns() {
    // The columns are the icon, the source and the transaction type target, in that order.
    List<ColumnDefinition> allColumns = new ArrayList<ColumnDefinition>();
    allColumns.add(new IconColumn());
    allColumns.add(new SourceColumn());
    allColumns.add(new TransactionTypeColumn2());
    return allColumns;
  }

  @Override
  protected boolean isCreateAndAssignActionEnabled() {
    return true;
  }

  @Override
  protected boolean hasModificationPermission() {
    return true;
  }

  @Override
  protected @NotNull Data getCreateChildMessage(int size) {
    // No progress message for a single node; several nodes get a generic "being created" text.
    if (size == 1) {
      return Text.NIL;
    }
    return UIText.DE("Die Bewegungsarten werden erzeugt...");
  }

  private List<TreeDataNode> getTransactionGroupChildren(TreeDataNode categoryNode) {
    List<TreeDataNode> result = new ArrayList<>();
    // Only direct children are scanned, keeping those whose delegate class is a transaction group,
    // in child order.
    for (TreeDataNode n : (List<TreeDataNode>) (List) categoryNode.getChildren()) {
      if (Util.equals(n.getDelegateClass(),
          "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup")) {
        result.add(n);
      }
    }
    return result;
  }



  /**
   * Target column that marks a group target as the start value of that group.
   */
  private class TransactionTypeColumn2 extends TargetColumn {

    private TransactionTypeColumn2() {
      super(UIName.DE("Bewegungsart"));
    }

    @Override
    public Object getPermittedValue(AssignmentTableContainer.Assignment item) {
      // An assigned row resolves its target by oid. A group is shown with the transaction type
      // symbol and a "Startwert von" prefix, and other targets are shown plainly. An unassigned
      // row shows nothing.
      if (item.isAssigned()) {
        TreeDataNode targetNode =
            (TreeDataNode)TransactionTypeAssignmentTable.this.getTargetNode(item.getAssignmentOID());
        if (Util.equals(targetNode.getDelegateClass(),
            "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup")) {
          return new AssignmentTableItem(targetNode, Symbol.TRANSACTIONTYPE_16, UIText.DE("Startwert von"));
        } else {
        return new AssignmentTableItem(targetNode);
      }
      }
      else {
        return null;
      }
    }
  }

}
