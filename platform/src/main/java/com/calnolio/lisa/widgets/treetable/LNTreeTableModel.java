package com.calnolio.lisa.widgets.treetable;

import com.calnolio.lisa.widgets.table.LNTableCellType;

/**
 * The nodes and values a tree table shows: a tree of nodes, each a row with a value per column,
 * and labels above the columns.
 */
public interface LNTreeTableModel {

	Object getRoot();

	/** Shows the tree below the given node (which must be one of the model's nodes); models whose root is fixed refuse. */
	default void setRoot(Object root) {
		throw new UnsupportedOperationException("the root of " + getClass().getName() + " is fixed");
	}

	Object getChild(Object parent, int index);

	int getChildCount(Object parent);

	/** -1 when the child is not a child of the parent. */
	int getIndexOfChild(Object parent, Object child);

	boolean isLeaf(Object node);

	/** The parent of the node; null for the root. */
	Object getParent(Object node);

	int getColumnCount();

	Object getDataItem(Object node, int column);

	/** Takes over values the user entered. */
	void setDataItems(TreeDataItem[] items);

	/** The number of label rows above the columns; 0 for none. */
	int getColumnLabelRowCount();

	Object getColumnLabel(int row, int column);

	/** How many columns the label at row/column spans (at least 1). */
	int getColumnLabelSpanning(int row, int column);

	/** The kind of value in the cell, for copy and paste; null for none. */
	LNTableCellType getCellType(Object node, int column);

	void addTreeTableModelListener(LNTreeTableModelListener listener);

	void removeTreeTableModelListener(LNTreeTableModelListener listener);

	/** Called when a view starts showing the model. */
	void activate();

	/** Called when a view stops showing the model. */
	void deactivate();
}
