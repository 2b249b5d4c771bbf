package com.calnolio.sarah.client.tree;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.tree.nodetype.NodeMetaInfo;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeServlet;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context menu of a tree section: new nodes below the selected one, cut, copy, paste (also as link), delete
 * and rename of the selected nodes. Subclasses add entries and narrow what may be pasted where.
 */
public abstract class TreeSectionPopupController implements AbstractLNTreeTableViewModel.UserInteractionController {

	private final ExplorerTreeViewModel model;
	private final ExplorerContext context;
	private final long treeID;

	protected TreeSectionPopupController(@NotNull ExplorerTreeViewModel model, @NotNull ExplorerContext context, long treeID) {
		this.model = model;
		this.context = context;
		this.treeID = treeID;
	}

	@NotNull
	protected UIContext getUIContext() {
		return context;
	}

	@NotNull
	protected ExplorerTreeViewModel getModel() {
		return model;
	}

	/** The object id of the tree the section shows. */
	protected long getTreeID() {
		return treeID;
	}

	@Override
	public UserActionList getUserActionList(LNTreeTableContext context) {
		UserActionList list = new UserActionList();
		fillUserActionList(list, context, createUserActionSelection(context));
		return list;
	}

	/** Null when the node infos can't be read or the interacted node has none; the menu stays empty then. */
	@Nullable
	protected TreeSectionSelection createUserActionSelection(LNTreeTableContext context) {
		Map<IdentifiableView, NodeInfoContainer> nodeInfos = getIdentifiableViewNodeInfoContainerMap(context);
		if (nodeInfos == null || context.getInteractedCell() == null) {
			return null;
		}
		NodeInfoContainer interactedCellInfo = nodeInfos.get(context.getInteractedCell().getNode());
		return interactedCellInfo == null ? null : new TreeSectionSelection(context.getSelection(), interactedCellInfo, nodeInfos);
	}

	/**
	 * The node infos of the selected nodes and the interacted one, read from the server. Null
	 * after a server error, which has been shown.
	 */
	@Nullable
	protected Map<IdentifiableView, NodeInfoContainer> getIdentifiableViewNodeInfoContainerMap(LNTreeTableContext context) {
		Map<IdentifiableView, NodeInfoContainer> infos = new HashMap<>();
		try {
			TreeServlet servlet = ServletAccess.get(TreeServlet.class);
			for (Object node : context.getSelection().getSelectedNodes()) {
				if (node instanceof IdentifiableView) {
					infos.put((IdentifiableView) node, servlet.readNodeInfoContainer(((IdentifiableView) node).getObjectID()));
				}
			}
			Object interacted = context.getInteractedCell() == null ? null : context.getInteractedCell().getNode();
			if (interacted instanceof IdentifiableView && !infos.containsKey(interacted)) {
				infos.put((IdentifiableView) interacted, servlet.readNodeInfoContainer(((IdentifiableView) interacted).getObjectID()));
			}
			return infos;
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
			return null;
		}
	}

	/** Adds the entries for the selection; nothing without one. */
	protected void fillUserActionList(UserActionList userActionList, LNTreeTableContext context, @Nullable TreeSectionSelection selection) {
		if (selection == null) {
			return;
		}
		List<TreeDataNode> selected = Arrays.asList(selection.getSelectedNodes());
		TreeDataNode current = selection.getCurrentNode();
		if (current != null && !selection.isMultiNodeSelection()) {
			UserActionList newActions = createNewUserActionList(current, selection);
			if (!newActions.isEmpty()) {
				userActionList.addChildren(newActions);
				userActionList.addSeparator();
			}
		}
		UserAction cut = new SarahUserActions.CutAllUserAction(getUIContext(), null, selected);
		cut.setEnabled(selection.isCutActionEnabled());
		userActionList.add(cut);
		UserAction copy = new SarahUserActions.CopyAllUserAction(getUIContext(), selected);
		copy.setEnabled(selection.isCopyActionEnabled());
		userActionList.add(copy);
		UserAction copyAsLink = new SarahUserActions.CopyAllAsHyperLinkUserAction(getUIContext(), selected);
		copyAsLink.setEnabled(selection.isCopyAsHyperlinkActionEnabled());
		userActionList.add(copyAsLink);

		if (current != null) {
			boolean pasteAllowed = selection.isPasteActionEnabled();
			userActionList.add(createPasteUserAction(current, pasteAllowed));
			if (selection.isPasteOfHyperlinksAllowed()) {
				userActionList.add(createPasteAsHyperlinkAction(current, pasteAllowed));
			}
		}
		userActionList.addSeparator();
		UserAction delete = new SarahUserActions.DeleteAllUserAction(getUIContext(), selected);
		delete.setEnabled(selection.isDeleteActionEnabled());
		userActionList.add(delete);
		if (current != null) {
			UserAction rename = new SarahUserActions.RenameUserAction(getUIContext(), current);
			rename.setEnabled(selection.isRenameActionEnabled());
			userActionList.add(rename);
		}
		addAdditionalUserActions(userActionList, selection);
	}

	/** After the node's own entries, those of the client class the interacted node names for its additional actions. */
	private void addAdditionalUserActions(UserActionList userActionList, @NotNull TreeSectionSelection selection) {
		String className = selection.interactedCellInfo.getAdditionalUserActionListControllerJavaClassName();
		if (className == null) {
			return;
		}
		UserActionList additional;
		try {
			additional = Class.forName(className).asSubclass(AdditionalUserActionListController.class).getDeclaredConstructor().newInstance()
					.createUserActionList(selection, selection.interactedCellInfo, getUIContext());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("the additional actions can't be created: " + className, e);
		}
		if (!additional.isEmpty()) {
			userActionList.addSeparator();
			userActionList.addAll(additional);
		}
	}

	/**
	 * "Neu": the creating action of each node type the node takes, by name. The node takes the types its own rules
	 * name and, if it takes any, those independent of their parent; in a multidimensional tree only those the tree
	 * holds, elsewhere only those needing no tree dimensions. A type whose feature preview is off is left out, one
	 * whose licence module is missing is shown disabled.
	 */
	@NotNull
	protected UserActionList createNewUserActionList(@NotNull TreeDataNode node, @NotNull TreeSectionSelection selection) {
		NodeInfoContainer info = selection.interactedCellInfo;
		NodeInfoContainer.TreeInfo treeInfo = info.getTreeInfo();
		List<NodeMetaInfo> types = new ArrayList<>();
		for (NodeMetaInfo type : NodeMetaInfo.getNodeMetaInfos()) {
			boolean takenByNode = info.getAddableNodeIDs().contains(type.getNodeId())
					|| type.isParentIndependent() && !info.getAddableNodeIDs().isEmpty();
			boolean takenByTree = treeInfo == null ? type.getTreeDimensions().isEmpty() : treeInfo.getAddableNodeIDs().contains(type.getNodeId());
			if (type.getCreationKind() != NodeMetaInfo.CreationKind.NONE && takenByNode && takenByTree
					&& (type.getRequiredPreviewKey() == null || type.getRequiredPreviewKey().isActivated())) {
				types.add(type);
			}
		}
		types.sort(Comparator.comparing(type -> DisplayDataFormatContextManager.toDisplayString(type.getTypeName())));
		License license = SarahAccessBridge.getInstance().getLicense();
		UserActionList newActions = new UserActionList(UIText.DE("Neu"), LNKeyStroke.NEW);
		for (NodeMetaInfo type : types) {
			NodeCreationConfig config = new NodeCreationConfig(type.getNodeId(), node);
			config.setTreeInfo(treeInfo);
			AbstractUserAction action = createUserAction(config);
			action.setEnabled(action.isEnabled() && selection.isNewActionEnabled()
					&& (type.getLicenseModule() == null || license.hasModule(type.getLicenseModule())));
			newActions.add(action);
		}
		return newActions;
	}

	/**
	 * The action creating a node as the config says: the node type's own action.
	 *
	 * @throws IllegalArgumentException when the node type has no creating action
	 */
	@NotNull
	protected AbstractUserAction createUserAction(@NotNull NodeCreationConfig config) {
		NodeMetaInfo metaInfo = NodeMetaInfo.getNodeMetaInfo(config.getNodeID());
		UserAction action = metaInfo == null ? null : metaInfo.createUserAction(getUIContext(), config);
		if (!(action instanceof AbstractUserAction)) {
			throw new IllegalArgumentException("no action creates nodes of type " + config.getNodeID());
		}
		return (AbstractUserAction) action;
	}

	/** Pastes the clipboard's nodes into the node; enabled only when the clipboard content may go there. */
	@NotNull
	protected UserAction createPasteUserAction(@NotNull TreeDataNode currentNode, boolean clipboardContentAllowed) {
		UserAction action = new SarahUserActions.PasteAllUserAction(getUIContext(), currentNode);
		action.setEnabled(clipboardContentAllowed);
		return action;
	}

	/** Pastes links to the clipboard's nodes into the node. */
	@NotNull
	protected UserAction createPasteAsHyperlinkAction(@NotNull TreeDataNode currentNode, boolean clipboardContentAllowed) {
		UserAction action = new SarahUserActions.PasteAsLinkAllUserAction(getUIContext(), currentNode);
		action.setEnabled(clipboardContentAllowed);
		return action;
	}

	/**
	 * The selection of a tree section with the node infos of its nodes: nodes other than the root
	 * may be cut, copied, deleted and renamed; nodes may be pasted anywhere but into themselves or
	 * below themselves.
	 */
	public static class TreeSectionSelection extends TreeDataNodeSelection {

		/** The info of the node the user interacted with. */
		@NotNull
		protected final NodeInfoContainer interactedCellInfo;
		@NotNull
		protected final Map<IdentifiableView, NodeInfoContainer> nodeInfoContainerMap;

		public TreeSectionSelection(@NotNull LNTreeTableSelection selection, @NotNull NodeInfoContainer interactedCellInfo,
				@NotNull Map<IdentifiableView, NodeInfoContainer> nodeInfoContainerMap) {
			super(selection);
			this.interactedCellInfo = interactedCellInfo;
			this.nodeInfoContainerMap = nodeInfoContainerMap;
		}

		/** Whether links may be pasted at the interacted node. */
		protected boolean isPasteOfHyperlinksAllowed() {
			return true;
		}

		@Override
		protected boolean isNewActionable(TreeDataNode node) {
			return true;
		}

		@Override
		protected boolean isRenamable(TreeDataNode node) {
			return !isRoot(node);
		}

		@Override
		protected boolean isDeletable(TreeDataNode node) {
			return true;
		}

		@Override
		protected boolean isCuttable(TreeDataNode node) {
			return true;
		}

		@Override
		protected boolean isCopyable(TreeDataNode node) {
			return true;
		}

		@Override
		protected boolean isCopyableAsHyperlink(TreeDataNode node) {
			return true;
		}

		/** The node may not be pasted into itself or below itself. */
		@Override
		protected boolean isPastable(TreeDataNode target, TreeDataNode node, byte mode) {
			for (TreeDataNode n = target; n != null; n = n.getParent()) {
				if (n.getObjectID() == node.getObjectID()) {
					return false;
				}
			}
			return true;
		}
	}
}
