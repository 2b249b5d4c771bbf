package com.calnolio.lisa.widgets.treetable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.calnolio.lisa.widgets.table.LNTableCellType;

import ln.base_data.locale.DisplayDataFormatContextManager;

/**
 * Shows another tree table model with the children of each node sorted. Without a comparator
 * nodes are sorted by their shown name. The sorted order is cached until the model changes.
 */
public class SortedLNTreeTableModel implements LNTreeTableModel {

	/** Sorts nodes by their shown name, case ignored. */
	public static final Comparator<Object> BY_NAME = Comparator.comparing(SortedLNTreeTableModel::nameOf, String.CASE_INSENSITIVE_ORDER);

	private final LNTreeTableModel delegate;
	private Comparator<Object> comparator;
	private final Map<Object, List<Object>> sortedChildren = new HashMap<>();
	private final LNTreeTableModelListener cacheReset = e -> {
		if (e.getType() == LNTreeTableModelEvent.Type.TOTAL_RESET || e.getType() == LNTreeTableModelEvent.Type.TREE_TABLE_DATA_CHANGED) {
			sortedChildren.clear();
		}
	};

	public SortedLNTreeTableModel(LNTreeTableModel delegate) {
		this(delegate, BY_NAME);
	}

	@SuppressWarnings("unchecked")
	public SortedLNTreeTableModel(LNTreeTableModel delegate, Comparator<?> comparator) {
		this.delegate = delegate;
		this.comparator = (Comparator<Object>) comparator;
		delegate.addTreeTableModelListener(cacheReset);
	}

	private static String nameOf(Object node) {
		if (node instanceof ln.base_data.Data) {
			return DisplayDataFormatContextManager.toDisplayString((ln.base_data.Data<?>) node);
		}
		return String.valueOf(node);
	}

	/** Sorts by the comparator from now on; null sorts by shown name. */
	@SuppressWarnings("unchecked")
	public void setComparator(Comparator<?> comparator) {
		this.comparator = comparator == null ? BY_NAME : (Comparator<Object>) comparator;
		sortedChildren.clear();
	}

	public Comparator<?> getComparator() {
		return comparator;
	}

	/** Whether the children of the parent are sorted; otherwise they keep the delegate's order. */
	protected boolean isSorted(Object parent) {
		return true;
	}

	public LNTreeTableModel getDelegate() {
		return delegate;
	}

	private List<Object> children(Object parent) {
		// not computeIfAbsent: reading the delegate may reset the cache (e.g. a journal that loads)
		List<Object> list = sortedChildren.get(parent);
		if (list == null) {
			int count = delegate.getChildCount(parent);
			list = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				list.add(delegate.getChild(parent, i));
			}
			if (isSorted(parent)) {
				Collections.sort(list, comparator);
			}
			sortedChildren.put(parent, list);
		}
		return list;
	}

	@Override
	public Object getRoot() {
		return delegate.getRoot();
	}

	/** Re-roots the wrapped model, where that model allows it. */
	@Override
	public void setRoot(Object root) {
		sortedChildren.clear();
		delegate.setRoot(root);
	}

	@Override
	public Object getChild(Object parent, int index) {
		return children(parent).get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return delegate.getChildCount(parent);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return children(parent).indexOf(child);
	}

	@Override
	public boolean isLeaf(Object node) {
		return delegate.isLeaf(node);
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
	public Object getDataItem(Object node, int column) {
		return delegate.getDataItem(node, column);
	}

	@Override
	public void setDataItems(TreeDataItem[] items) {
		delegate.setDataItems(items);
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
	public void addTreeTableModelListener(LNTreeTableModelListener listener) {
		delegate.addTreeTableModelListener(listener);
	}

	@Override
	public void removeTreeTableModelListener(LNTreeTableModelListener listener) {
		delegate.removeTreeTableModelListener(listener);
	}

	@Override
	public void activate() {
		sortedChildren.clear();
		delegate.activate();
	}

	@Override
	public void deactivate() {
		delegate.deactivate();
	}
}
