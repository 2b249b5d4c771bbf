package com.calnolio.lisa.widgets.treetable;

/**
 * A click (or key) on a tree table, with the context it happened in. A control model that handles
 * it consumes it.
 */
public class LNTreeTableUserInteractionEvent {

	/** A single click on a cell. */
	public static final int SINGLE_CLICK = 1;
	/** A double click on a cell. */
	public static final int DOUBLE_CLICK = 2;
	/** A single click on a cell the control model marked as single-click interactable. */
	public static final int SINGLE_CLICK_INTERACTION = 3;

	private final int type;
	private final LNTreeTableContext treeTableContext;
	private boolean consumed;

	public LNTreeTableUserInteractionEvent(int type, LNTreeTableContext treeTableContext) {
		this.type = type;
		this.treeTableContext = treeTableContext;
	}

	public int getType() {
		return type;
	}

	public LNTreeTableContext getTreeTableContext() {
		return treeTableContext;
	}

	public void consume() {
		consumed = true;
	}

	public boolean isConsumed() {
		return consumed;
	}
}
