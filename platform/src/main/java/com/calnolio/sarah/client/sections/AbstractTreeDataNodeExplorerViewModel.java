/*
 * Adapts a tree of TreeDataNode objects to an explorer view model. Tree navigation calls go to the
 * nodes themselves, every column shows the node object, and edits are refused. Parent lookups stop
 * at the model's root.
 */
package com.calnolio.sarah.client.sections;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerViewModel;

import org.jetbrains.annotations.NotNull;

/**
 * An explorer view model over a tree of tree data nodes, one column with the nodes.
 */
public abstract class AbstractTreeDataNodeExplorerViewModel extends AbstractExplorerViewModel {

	protected AbstractTreeDataNodeExplorerViewModel(@NotNull TreeDataNode root, ExplorerContext context) {
		super(root, context);
	}

	@Override
	public Object getChild(Object parent, int index) {
		// Precondition: parent must be a TreeDataNode. Unlike the methods below, there is no type
		// check here, so any other object fails the cast.
		return ((TreeDataNode) parent).getChild(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return parent instanceof TreeDataNode ? ((TreeDataNode) parent).getChildCount() : 0;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return parent instanceof TreeDataNode && child instanceof TreeDataNode ? ((TreeDataNode) parent).getIndexOfChild((TreeDataNode) child) : -1;
	}

	@Override
	public Object getParent(Object node) {
		// The root has no parent in this view even when the node has one in the full tree, so
		// navigation cannot leave the shown subtree.
		return node instanceof TreeDataNode && node != getRoot() ? ((TreeDataNode) node).getParent() : null;
	}

	@Override
	public Object getDataItem(Object node, int column) {
		return node;
	}

	@Override
	protected boolean setDataItem(Object node, int column, Object value) {
		// Read-only: every edit is rejected.
		return false;
	}
}
