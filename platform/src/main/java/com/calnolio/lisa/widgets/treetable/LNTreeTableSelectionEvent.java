package com.calnolio.lisa.widgets.treetable;

import java.util.EventObject;

/**
 * A change of the selection of a tree table, from the old to the new selection.
 */
public class LNTreeTableSelectionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final LNTreeTableSelection oldSelection;
	private final LNTreeTableSelection newSelection;

	public LNTreeTableSelectionEvent(Object source, LNTreeTableSelection oldSelection, LNTreeTableSelection newSelection) {
		super(source);
		this.oldSelection = oldSelection;
		this.newSelection = newSelection;
	}

	public LNTreeTableSelection getOldSelection() {
		return oldSelection;
	}

	public LNTreeTableSelection getNewSelection() {
		return newSelection;
	}
}
