package com.calnolio.lisa.widgets.combobox;

import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

/**
 * Walks the tree of one model of a tree selection field depth first and hands out the path to
 * each node. A node met a second time (in the set of visited nodes) is not walked again.
 */
public class TreeSelectionFieldModelIterator implements Iterator<TreeSelectionFieldTreePath> {

	private final boolean leavesOnly;
	private final LNTreeTableModel model;
	private final int modelIndex;
	private final Set<Object> visited;
	private final Deque<TreePath> pending = new ArrayDeque<>();
	private TreeSelectionFieldTreePath next;

	/**
	 * @param leavesOnly  whether only the paths to leaves are handed out
	 * @param includeRoot whether the path to the root itself is handed out
	 * @param visited     the nodes already walked; the iterator adds the ones it walks
	 */
	public TreeSelectionFieldModelIterator(boolean leavesOnly, @NotNull DefaultTreeSelectionFieldModel fieldModel, int modelIndex,
			boolean includeRoot, @NotNull Set<Object> visited) {
		this.leavesOnly = leavesOnly;
		this.model = fieldModel.getModel(modelIndex);
		this.modelIndex = modelIndex;
		this.visited = visited;
		Object root = model.getRoot();
		if (root != null) {
			if (includeRoot) {
				pending.push(new TreePath(root));
			} else if (visited.add(root)) {
				pushChildren(new TreePath(root));
			}
		}
		advance();
	}

	private void pushChildren(TreePath parent) {
		Object node = parent.getLastPathComponent();
		for (int i = model.getChildCount(node) - 1; i >= 0; i--) {
			pending.push(parent.pathByAddingChild(model.getChild(node, i)));
		}
	}

	private void advance() {
		next = null;
		while (next == null && !pending.isEmpty()) {
			TreePath path = pending.pop();
			Object node = path.getLastPathComponent();
			if (!visited.add(node) && path.getPathCount() > 1) {
				continue;
			}
			boolean leaf = model.getChildCount(node) == 0;
			pushChildren(path);
			if (!leavesOnly || leaf) {
				next = new TreeSelectionFieldTreePath(modelIndex, path);
			}
		}
	}

	@Override
	public boolean hasNext() {
		return next != null;
	}

	@Override
	public TreeSelectionFieldTreePath next() {
		if (next == null) {
			throw new NoSuchElementException();
		}
		TreeSelectionFieldTreePath result = next;
		advance();
		return result;
	}
}
