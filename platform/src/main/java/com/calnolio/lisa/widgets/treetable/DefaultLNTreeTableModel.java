/*
 * Adapts a tree of Swing TreeNode objects to the tree table: each structural query casts the node
 * and asks it, column 0 shows the node itself, and every edit is refused, so setDataItems never
 * fires a change.
 */
package com.calnolio.lisa.widgets.treetable;

import javax.swing.tree.TreeNode;

/**
 * A one-column tree table model over Swing tree nodes; each row shows its node.
 */
public class DefaultLNTreeTableModel extends AbstractLNTreeTableViewModel {

	public DefaultLNTreeTableModel(TreeNode root) {
		super(root);
	}

	@Override
	public Object getChild(Object parent, int index) {
		return ((TreeNode) parent).getChildAt(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return ((TreeNode) parent).getChildCount();
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// A child that is not a TreeNode gets -1 instead of failing on the cast.
		return child instanceof TreeNode ? ((TreeNode) parent).getIndex((TreeNode) child) : -1;
	}

	@Override
	public boolean isLeaf(Object node) {
		// The node's own leaf test replaces the base class's count of children.
		return ((TreeNode) node).isLeaf();
	}

	@Override
	public Object getParent(Object node) {
		return ((TreeNode) node).getParent();
	}

	@Override
	public Object getDataItem(Object node, int column) {
		return column == 0 ? node : null;
	}

	/** The nodes are shown, not edited. */
	@Override
	protected boolean setDataItem(Object node, int column, Object value) {
		return false;
	}
}
