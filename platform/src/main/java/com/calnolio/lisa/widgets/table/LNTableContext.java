package com.calnolio.lisa.widgets.table;

import com.calnolio.lisa.ui.UIContext;

/**
 * What a table's controller gets to decide on an interaction: the selection, the cell interacted
 * with, the UI context and whether the table may be edited.
 */
public class LNTableContext {

	private final LNTableSelection selection;
	private final LNTableCell interactedCell;
	private final UIContext uiContext;
	private final boolean usable;

	public LNTableContext(LNTableSelection selection, LNTableCell interactedCell, UIContext uiContext, boolean usable) {
		this.selection = selection;
		this.interactedCell = interactedCell;
		this.uiContext = uiContext;
		this.usable = usable;
	}

	public LNTableSelection getSelection() {
		return selection;
	}

	/** The cell clicked; null for keyboard interactions. */
	public LNTableCell getInteractedCell() {
		return interactedCell;
	}

	public UIContext getUIContext() {
		return uiContext;
	}

	public boolean isUsable() {
		return usable;
	}
}
