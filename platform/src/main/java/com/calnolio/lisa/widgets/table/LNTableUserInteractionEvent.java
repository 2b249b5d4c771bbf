package com.calnolio.lisa.widgets.table;

/**
 * A click on a table cell, with the context it happened in. A control model that handles it consumes it.
 */
public class LNTableUserInteractionEvent {

	/** A single click on a cell. */
	public static final int SINGLE_CLICK = 1;
	/** A double click on a cell. */
	public static final int DOUBLE_CLICK = 2;
	/** A single click on a cell the control model marked as single-click interactable. */
	public static final int SINGLE_CLICK_INTERACTION = 3;

	private final int type;
	private final LNTableContext tableContext;
	private boolean consumed;

	public LNTableUserInteractionEvent(int type, LNTableContext tableContext) {
		this.type = type;
		this.tableContext = tableContext;
	}

	public int getType() {
		return type;
	}

	public LNTableContext getTableContext() {
		return tableContext;
	}

	public void consume() {
		consumed = true;
	}

	public boolean isConsumed() {
		return consumed;
	}
}
