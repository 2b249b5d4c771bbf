package com.calnolio.lisa.applicationframe.section.explorer;

import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;

import java.util.Comparator;

import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

/**
 * Base of explorer models: a tree table model with a root that can be replaced and the context of its explorer. It
 * follows its data while its section is selected.
 */
public abstract class AbstractExplorerViewModel extends AbstractLNTreeTableViewModel implements ExplorerViewModel {

	private final ExplorerContext context;
	private Object root;
	private int compareColumn;

	protected AbstractExplorerViewModel(Object root, ExplorerContext context) {
		super(root);
		this.root = root;
		this.context = context;
	}

	public ExplorerContext getContext() {
		return context;
	}

	@Override
	public Object getRoot() {
		return root;
	}

	/** Shows the tree from another root. */
	public void setRoot(Object newRoot) {
		this.root = newRoot;
		fireTreeTableTotalReset();
	}

	@Override
	public void sectionSelected() {
		activate();
	}

	@Override
	public void sectionDeselected() {
		deactivate();
	}

	/** Shows the data anew. */
	@Override
	public void refresh() {
		fireTreeTableTotalReset();
	}

	/** The comparator a sorting wrapper uses; null sorts by the shown names. */
	public Comparator getComparator() {
		return null;
	}

	/** The column the comparator compares by. */
	public void setCompareColumn(int compareColumn) {
		this.compareColumn = compareColumn;
	}

	public int getCompareColumn() {
		return compareColumn;
	}

	@NotNull
	@Override
	public TreePath getPath(Object node) {
		return ExplorerViewModel.super.getPath(node);
	}
}
