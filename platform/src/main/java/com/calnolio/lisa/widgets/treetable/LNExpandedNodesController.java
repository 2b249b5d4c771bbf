package com.calnolio.lisa.widgets.treetable;

import javax.swing.tree.TreePath;

/**
 * Reads and restores the expanded nodes and the selected cell of a tree table, e.g. around a
 * rebuild of its model.
 */
public class LNExpandedNodesController {

	private final LNTreeTable treeTable;

	public LNExpandedNodesController(LNTreeTable treeTable) {
		this.treeTable = treeTable;
	}

	public TreePath[] getExpandedNodes() {
		return treeTable.getExpandedNodes();
	}

	public void setExpandedNodes(TreePath[] expandedNodes) {
		treeTable.setExpandedNodes(expandedNodes);
	}

	/** Applies the controller's decisions to the table. */
	public void expand(LNTreeTableExpansionController controller) {
		treeTable.expandPathes(controller);
	}

	/** The path of the focused cell's row; null when nothing is selected. */
	public TreePath getSelectedNode() {
		LNTreeTableCell focused = treeTable.getSelectionModel().getSelection().getFocusedCell();
		return focused == null ? null : focused.getTreePath();
	}

	/** The column of the focused cell; -1 when nothing is selected. */
	public int getSelectedColumn() {
		LNTreeTableCell focused = treeTable.getSelectionModel().getSelection().getFocusedCell();
		return focused == null ? -1 : focused.getColumn();
	}

	/** Selects the node (its first column) and scrolls to it. */
	public void setSelectedNode(TreePath path) {
		setSelectedNode(path, 0);
	}

	/** Selects the cell and scrolls to it. */
	public void setSelectedNode(TreePath path, int column) {
		treeTable.getSelectionModel().setSelection(new LNTreeTableSelection(path, Math.max(0, column)), true, false);
	}
}
