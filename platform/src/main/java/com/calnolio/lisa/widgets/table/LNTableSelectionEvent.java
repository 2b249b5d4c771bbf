package com.calnolio.lisa.widgets.table;

import java.util.EventObject;

/**
 * A change of the selection of a table, from the old to the new selection.
 */
public class LNTableSelectionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final LNTableSelection oldSelection;
	private final LNTableSelection newSelection;

	public LNTableSelectionEvent(Object source, LNTableSelection oldSelection, LNTableSelection newSelection) {
		super(source);
		this.oldSelection = oldSelection;
		this.newSelection = newSelection;
	}

	public LNTableSelection getOldSelection() {
		return oldSelection;
	}

	public LNTableSelection getNewSelection() {
		return newSelection;
	}
}
