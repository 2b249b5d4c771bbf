package com.calnolio.sarah.client.view.viewfiltertreemodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModelListener;
import com.calnolio.lisa.widgets.treetable.TreeDataItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the tree of another view model with only the nodes the filter and the structure
 * behavior let through. The root is always shown. Which nodes are shown is worked out anew on
 * every change of the decorated model.
 */
public class ViewFilterTreeViewModelDecorator<T extends TreeDataNode> extends AbstractLNTreeTableViewModel {

	@NotNull
	private final AbstractLNTreeTableViewModel delegate;
	@NotNull
	private final TreeElementFilter<T> filter;
	@NotNull
	private final ParentStructureBehavior behavior;
	private final LNTreeTableModelListener forwarder = event -> {
		clearCache();
		fireTreeTableModelEvent(event);
	};
	/** Whether a node is shown; filled as nodes are asked for. */
	private final Map<Object, Boolean> shown = new HashMap<>();
	/** The shown children of a node; filled as nodes are asked for. */
	private final Map<Object, List<Object>> shownChildren = new HashMap<>();

	public ViewFilterTreeViewModelDecorator(@NotNull AbstractLNTreeTableViewModel delegate, @NotNull TreeElementFilter<T> filter,
			@NotNull ParentStructureBehavior behavior) {
		super(delegate.getRoot());
		this.delegate = delegate;
		this.filter = filter;
		this.behavior = behavior;
	}

	@NotNull
	public AbstractLNTreeTableViewModel getDelegate() {
		return delegate;
	}

	private synchronized void clearCache() {
		shown.clear();
		shownChildren.clear();
	}

	@SuppressWarnings("unchecked")
	private boolean isValid(Object node) {
		// nodes that are no tree data nodes (e.g. extra rows of the delegate) are left as they are
		return !(node instanceof TreeDataNode) || filter.isValid((T) node);
	}

	private synchronized boolean isShown(Object node) {
		Boolean known = shown.get(node);
		if (known == null) {
			known = node == delegate.getRoot() || behavior.isShown(isValid(node), () -> !children(node).isEmpty());
			shown.put(node, known);
		}
		return known;
	}

	private synchronized List<Object> children(Object parent) {
		List<Object> children = shownChildren.get(parent);
		if (children == null) {
			children = new ArrayList<>();
			int count = delegate.getChildCount(parent);
			for (int i = 0; i < count; i++) {
				Object child = delegate.getChild(parent, i);
				if (isShown(child)) {
					children.add(child);
				}
			}
			shownChildren.put(parent, children);
		}
		return children;
	}

	@Override
	public Object getRoot() {
		return delegate.getRoot();
	}

	@Override
	public Object getChild(Object parent, int index) {
		return children(parent).get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return children(parent).size();
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return children(parent).indexOf(child);
	}

	@Override
	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0;
	}

	@Override
	public Object getParent(Object node) {
		return delegate.getParent(node);
	}

	@Override
	public int getColumnCount() {
		return delegate.getColumnCount();
	}

	@Override
	public int getColumnLabelRowCount() {
		return delegate.getColumnLabelRowCount();
	}

	@Override
	public Object getColumnLabel(int row, int column) {
		return delegate.getColumnLabel(row, column);
	}

	@Override
	public int getColumnLabelSpanning(int row, int column) {
		return delegate.getColumnLabelSpanning(row, column);
	}

	@Override
	public LNTableCellType getCellType(Object node, int column) {
		return delegate.getCellType(node, column);
	}

	@Override
	public Object getDataItem(Object node, int column) {
		return delegate.getDataItem(node, column);
	}

	@Override
	public void setDataItems(TreeDataItem[] items) {
		delegate.setDataItems(items);
	}

	@Override
	protected boolean setDataItem(Object node, int column, Object value) {
		// writes go through setDataItems of the delegate
		return false;
	}

	@Override
	public void activate() {
		if (!isActivated()) {
			clearCache();
			delegate.addTreeTableModelListener(forwarder);
			delegate.activate();
		}
		super.activate();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		if (!isActivated()) {
			delegate.deactivate();
			delegate.removeTreeTableModelListener(forwarder);
		}
	}
}
