package com.calnolio.lisa.widgets.table;

public interface LNTableSelectionListener {

	/**
	 * Asked before the selection changes.
	 *
	 * @throws SelectionVetoException to keep the old selection
	 */
	void selectionWillChange(LNTableSelectionEvent event) throws SelectionVetoException;

	void selectionChanged(LNTableSelectionEvent event);
}
