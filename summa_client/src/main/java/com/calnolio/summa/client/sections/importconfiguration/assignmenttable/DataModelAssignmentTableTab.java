/*
 * Base of assignment tabs whose targets are nodes of one tree data model. Every use of the model
 * goes through getModel, which caches the subclass's model in shownModel: collecting and
 * validating targets, listener registration, building the tree and looking targets up by OID.
 * Targets are gathered depth first with the root skipped and filtered by isAssignableTarget, and
 * buildKeyToTargetNodeMap keys them by normalized name. Creating targets is disabled in two
 * places: validateTargetNode rejects createParent, and getChildCreateServletRunnable returns
 * nothing. When no model is available, an empty placeholder tree is built and cached in its place.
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
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Assignment tab whose targets are the nodes of one tree data model. Subclasses name the model,
 * the dimension and which nodes may be assignment targets; creating targets is not offered.
 */
abstract class DataModelAssignmentTableTab extends TreeAssignmentTableTab {

	/**
	 * Returned by getDimension and used to pick this tab's assignment map from the section's
	 * container.
	 */
	private final Dimension dimension;
	private final AutoAssignmentMessage autoAssignType;
	private final UIName targetColumnName;
	/**
	 * Action text when zero or one assignment is selected; assignActionPlural is a template whose
	 * %1 receives the count.
	 */
	private final Data assignActionSingular;
	private final String assignActionPlural;
	/** The model the tree shows; fixed when the tree is built, so listeners are removed from the same model. */
	private TreeDataModel shownModel;

	DataModelAssignmentTableTab(@NotNull Data title, ActionListener hyperlinkListener, @NotNull Dimension dimension,
			@Nullable AutoAssignmentMessage autoAssignType, @NotNull UIName targetColumnName,
			@NotNull Data assignActionSingular, @NotNull String assignActionPlural) {
		super(title, hyperlinkListener);
		this.dimension = dimension;
		this.autoAssignType = autoAssignType;
		this.targetColumnName = targetColumnName;
		this.assignActionSingular = assignActionSingular;
		this.assignActionPlural = assignActionPlural;
	}

	/** The model of the target hierarchy; null when it is not available (e.g. no ledger chosen). */
	@Nullable
	protected abstract TreeDataModel getTargetDataModel();

	/** Whether the node may be the target of an assignment. */
	protected abstract boolean isAssignableTarget(@NotNull TreeDataNode node);

	@Nullable
	private TreeDataModel getModel() {
		// A null result isn't cached, so the subclass is asked again on the next call. Once a
		// model is stored it is never re-read, so later changes to what getTargetDataModel would
		// return don't reach this tab.
		if (shownModel == null) {
			shownModel = getTargetDataModel();
		}
		return shownModel;
	}

	@Override
	public AutoAssignmentMessage getAutoAssignType() {
		return autoAssignType;
	}

	@Override
	public Map<String, IdentifiableView> buildKeyToTargetNodeMap(byte keyType) {
		Map<String, IdentifiableView> result = new HashMap<>();
		for (TreeDataNode node : collectTargets()) {
			// The node's name is normalized according to keyType; a node whose key comes out null
			// is left out of the map.
			String key = AssignmentModeDialog.normalizeKey(node.getName(), keyType);
			// A later node with the same key replaces the earlier one.
			if (key != null) {
				result.put(key, node);
			}
		}
		return result;
	}

	/** All assignable nodes of the model, in depth first order. */
	@NotNull
	protected final List<TreeDataNode> collectTargets() {
		List<TreeDataNode> result = new ArrayList<>();
		TreeDataModel model = getModel();
		// With no model or no root the result is an empty list, so the key map is empty too.
		if (model != null && model.getRoot() != null) {
			// The root is passed with root set to true, so it is never a target even when
			// isAssignableTarget would accept it. For example, the childless placeholder root of
			// an empty tree passes the accounting area tab's leaf test but is still excluded.
			collect(model.getRoot(), result, true);
		}
		return result;
	}

	private void collect(TreeDataNode node, List<TreeDataNode> result, boolean root) {
		// Preorder: a node is added before its descendants, so parents come first in the list and
		// in the key map's overwrite order.
		if (!root && isAssignableTarget(node)) {
			result.add(node);
		}
		for (TreeDataNode child : node.getChildren()) {
			collect(child, result, false);
		}
	}

	@Override
	public IdentifiableView validateTargetNode(IdentifiableView node, boolean createParent) {
		// creating new targets is not offered, so no node is a valid parent for that
		if (node == null || createParent) {
			return null;
		}
		TreeDataModel model = getModel();
		// The root is rejected by object ID, matching its exclusion in collect.
		if (model != null && model.getRoot() != null && model.getRoot().getObjectID() == node.getObjectID()) {
			return null;
		}
		// Views that aren't tree data nodes are never valid targets.
		if (node instanceof TreeDataNode && isAssignableTarget((TreeDataNode) node)) {
			return node;
		}
		return null;
	}

	@Override
	protected Optional<ServerAccessRunnable> getChildCreateServletRunnable(
			Map<AssignmentTableContainer.Assignment, IdentifiableView> targetNodesToCreate, @NotNull IdentifiableView parent) {
		return Optional.empty();
	}

	@Override
	protected void addDataModelListener(DataModelListener listener) {
		// Using the cached model means add and remove reach the same model; with no model, no
		// listener is registered.
		TreeDataModel model = getModel();
		if (model != null) {
			DataModelAccess.addDataModelListener(model, listener);
		}
	}

	@Override
	protected void removeDataModelListener(DataModelListener listener) {
		TreeDataModel model = getModel();
		if (model != null) {
			DataModelAccess.removeDataModelListener(model, listener);
		}
	}

	@Override
	protected ExplorerTreeViewModel createExplorerViewModelAndInitTreeTable(LNTreeTable treeTable) {
		DefaultExplorerContextImpl context = new DefaultExplorerContextImpl(
				getDetailPanelContext(), treeTable, getDetailPanelContext().getAppFrameViewConfig());
		TreeDataModel model = getModel();
		// The placeholder is stored in shownModel, so later calls use the empty tree instead of
		// asking getTargetDataModel again.
		if (model == null) {
			// an empty tree when the target hierarchy is not available
			model = new TreeDataModel.WithoutListener(new TreeDataNode(ln.base_data.text.Name.valueOf(""), null));
			shownModel = model;
		}
		ExplorerTreeViewModel viewModel = new ExplorerTreeViewModel(model, context);
		viewModel.setUserInteractionController(new MyPopupController(null, context, viewModel));
		treeTable.setModel(viewModel);
		treeTable.setControlModel(viewModel);
		treeTable.setFormatModel(new NodeFormatModel());
		treeTable.setAddCPMenuItems(false);
		return viewModel;
	}

	@Override
	protected final Dimension getDimension() {
		return dimension;
	}

	@Override
	protected AssignmentTableContainer.AssignmentMap getAssignmentMap() {
		// The section model must hold an AssignmentTableContainer under this key; the dimension
		// selects the map within it.
		AssignmentTableContainer container = (AssignmentTableContainer) getDpSectionModel().get("assignmentTableContainer");
		return dimension.getContainerMap(container);
	}

	@Override
	protected void fillUserActionList(UserActionList result, LNTreeTableContext context) {
		// With no node under the interaction there is nothing to assign to, and no action is
		// offered.
		TreeDataNode node = (TreeDataNode) context.getInteractedCell().getNode();
		if (node == null) {
			return;
		}
		Collection<AssignmentTableContainer.Assignment> selected = getSelectedAssignments();
		// With one selected assignment the singular text is used; with three, the plural template
		// has %1 replaced by 3.
		Data text = selected.size() <= 1 ? assignActionSingular
				: UIText.textDE(assignActionPlural).param("%1", selected.size()).build();
		UserAction assign = new AssignmentTableActions.AssignAction(getDetailPanelContext(), text, node, selected, this,
				isRenameToSourceEnabled());
		// The action is always listed but is enabled only when something is selected and the node
		// passes validateTargetNode; the root and non-assignable nodes leave it disabled.
		assign.setEnabled(!selected.isEmpty() && validateTargetNode(node, false) != null);
		result.add(assign);
	}

	@Override
	protected IdentifiableView getTargetNode(long targetOid) {
		TreeDataModel model = getModel();
		// The first node with the given OID anywhere below the root is returned; with no model or
		// root the result is null.
		return model == null || model.getRoot() == null ? null : model.getRoot().searchFirstRepresentant(targetOid);
	}

	@Override
	protected List<ColumnDefinition> getAllAssignmentsColumns() {
		// Columns appear in this order: icon, source, then the target column named by the
		// subclass.
		List<ColumnDefinition> columns = new ArrayList<>();
		columns.add(new IconColumn());
		columns.add(new SourceColumn());
		columns.add(new TargetColumn(targetColumnName));
		return columns;
	}
}
