package com.calnolio.sarah.client.tree;

import com.calnolio.sarah.client.misc.IdentifiableViewSelection;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;

import java.awt.dnd.DnDConstants;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The nodes selected in a tree, and which of the tree actions apply to them. Subclasses say per
 * node what is allowed by overriding the is...able hooks; by default nothing is.
 */
public class TreeDataNodeSelection {

	/** How the nodes on the clipboard got there, as passed to {@link #isPastable}: the drag and drop action of a move or a copy. */
	public static final byte PASTE_CUT = DnDConstants.ACTION_MOVE;
	public static final byte PASTE_COPY = DnDConstants.ACTION_COPY;

	@NotNull
	private final LNTreeTableSelection selection;
	@NotNull
	private final TreeDataNode[] selectedNodes;

	public TreeDataNodeSelection(@NotNull LNTreeTableSelection selection) {
		this.selection = selection;
		List<TreeDataNode> nodes = new ArrayList<>();
		for (Object object : selection.getSelectedNodes()) {
			TreeDataNode node = toTreeDataNode(object);
			if (node != null) {
				nodes.add(node);
			}
		}
		this.selectedNodes = nodes.toArray(new TreeDataNode[0]);
	}

	@Nullable
	private static TreeDataNode toTreeDataNode(@Nullable Object object) {
		if (object instanceof TreeDataNode) {
			return (TreeDataNode) object;
		}
		if (object instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode) object).getUserObject() instanceof TreeDataNode) {
			return (TreeDataNode) ((DefaultMutableTreeNode) object).getUserObject();
		}
		return null;
	}

	@NotNull
	public LNTreeTableSelection getLNTreeTableSelection() {
		return selection;
	}

	/** The selected rows as the tree holds them. */
	@NotNull
	public Object[] getSelectedObjects() {
		return selection.getSelectedNodes();
	}

	@NotNull
	public TreeDataNode[] getSelectedNodes() {
		return selectedNodes.clone();
	}

	/** The row object of the focused cell as the tree holds it (not only tree data nodes), else the first selected; null if none. */
	@Nullable
	public Object getCurrentObject() {
		LNTreeTableCell focused = selection.getFocusedCell();
		if (focused != null && focused.getNode() != null) {
			return focused.getNode();
		}
		Object[] objects = getSelectedObjects();
		return objects.length > 0 ? objects[0] : null;
	}

	/** The node of the focused cell, else the first selected node; null if nothing is selected. */
	@Nullable
	public TreeDataNode getCurrentNode() {
		LNTreeTableCell focused = selection.getFocusedCell();
		TreeDataNode node = focused == null ? null : toTreeDataNode(focused.getNode());
		if (node == null && selectedNodes.length > 0) {
			node = selectedNodes[0];
		}
		return node;
	}

	public boolean isMultiNodeSelection() {
		return selectedNodes.length > 1;
	}

	/** Whether no selected node lies below another selected one. */
	public boolean isSelectedNodeStructureOK() {
		for (TreeDataNode node : selectedNodes) {
			for (TreeDataNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
				for (TreeDataNode other : selectedNodes) {
					if (other == parent) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public boolean isMultiCellSelection() {
		return selection.getSelectedNodes().length * selection.getSelectedColums().length > 1;
	}

	public boolean isNewActionEnabled() {
		TreeDataNode current = getCurrentNode();
		return !isMultiNodeSelection() && current != null && isNewActionable(current);
	}

	public boolean isRenameActionEnabled() {
		TreeDataNode current = getCurrentNode();
		return !isMultiNodeSelection() && current != null && isRenamable(current);
	}

	public boolean isDeleteActionEnabled() {
		return selectedNodes.length > 0 && all(node -> !isRoot(node) && isDeletable(node));
	}

	public boolean isCutActionEnabled() {
		return selectedNodes.length > 0 && all(node -> !isRoot(node) && isCuttable(node));
	}

	public boolean isCopyActionEnabled() {
		return selectedNodes.length > 0 && all(this::isCopyable);
	}

	public boolean isCopyAsHyperlinkActionEnabled() {
		return selectedNodes.length > 0 && all(this::isCopyableAsHyperlink);
	}

	/** Sorting applies to the children of one node with more than one child. */
	public boolean isSortActionEnabled() {
		TreeDataNode current = getCurrentNode();
		return !isMultiNodeSelection() && current != null && getChildCount(current) > 1;
	}

	/** Whether the node is the root of its tree; a root is neither deleted nor cut. */
	protected boolean isRoot(Object node) {
		return node instanceof TreeDataNode && ((TreeDataNode) node).getParent() == null;
	}

	/** The number of children of a selected node. */
	protected int getChildCount(Object node) {
		return node instanceof TreeDataNode ? ((TreeDataNode) node).getChildCount() : 0;
	}

	/** Whether every node on the clipboard may be pasted into the current node. */
	public boolean isPasteActionEnabled() {
		TreeDataNode target = getCurrentNode();
		IdentifiableViewArrayClipboardContent content = IdentifiableViewArrayClipboardContent.fromClipboard();
		if (isMultiNodeSelection() || target == null || content == null || content.getArray().length == 0) {
			return false;
		}
		byte mode = content.isCopy() ? PASTE_COPY : PASTE_CUT;
		for (IdentifiableView view : content.getArray()) {
			if (!(view instanceof TreeDataNode) || !isPastable(target, (TreeDataNode) view, mode)) {
				return false;
			}
		}
		return true;
	}

	/** Whether the clipboard may be pasted into the current node and the verifier agrees. */
	public boolean isPasteActionEnabled(@NotNull IdentifiableViewSelection.PasteVerifier verifier) {
		return isPasteActionEnabled() && verifier.isValidPasteTarget();
	}

	/** The views on the clipboard; empty if there are none. */
	@NotNull
	public IdentifiableView[] getPasteObjects() {
		IdentifiableViewArrayClipboardContent content = IdentifiableViewArrayClipboardContent.fromClipboard();
		return content == null ? new IdentifiableView[0] : content.getArray();
	}

	private interface NodeTest {
		boolean test(TreeDataNode node);
	}

	private boolean all(NodeTest test) {
		for (TreeDataNode node : selectedNodes) {
			if (!test.test(node)) {
				return false;
			}
		}
		return true;
	}

	protected boolean isNewActionable(TreeDataNode node) {
		return false;
	}

	protected boolean isRenamable(TreeDataNode node) {
		return false;
	}

	protected boolean isDeletable(TreeDataNode node) {
		return false;
	}

	protected boolean isCuttable(TreeDataNode node) {
		return false;
	}

	protected boolean isCopyable(TreeDataNode node) {
		return false;
	}

	protected boolean isCopyableAsHyperlink(TreeDataNode node) {
		return false;
	}

	/** Whether the node (cut or copied, see the mode) may be pasted into the target; the target comes first, as in IdentifiableViewSelection. */
	protected boolean isPastable(TreeDataNode target, TreeDataNode node, byte mode) {
		return false;
	}
}
