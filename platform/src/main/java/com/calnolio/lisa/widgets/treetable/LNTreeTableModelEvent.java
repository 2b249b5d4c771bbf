package com.calnolio.lisa.widgets.treetable;

import java.util.EventObject;

/**
 * A change of a tree table model.
 */
public class LNTreeTableModelEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public enum Type {
		/** The tree changed as a whole: nodes, structure and values. */
		TOTAL_RESET,
		/** Values changed, the tree structure did not. */
		TREE_TABLE_DATA_CHANGED,
		/** Values of single cells changed. */
		TREE_TABLE_CELL_DATA_CHANGED,
		/** Column widths changed. */
		TABLE_COLUMN_WIDTH_CHANGED
	}

	private final Type type;
	private final boolean handleEditingCellMode;

	public LNTreeTableModelEvent(Object source, Type type) {
		this(source, type, false);
	}

	/**
	 * @param handleEditingCellMode whether a cell being edited ends its editing first
	 */
	public LNTreeTableModelEvent(Object source, Type type, boolean handleEditingCellMode) {
		super(source);
		this.type = type;
		this.handleEditingCellMode = handleEditingCellMode;
	}

	public Type getType() {
		return type;
	}

	public boolean getHandleEditingCellMode() {
		return handleEditingCellMode;
	}
}
