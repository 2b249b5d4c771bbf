package com.calnolio.lisa.widgets.treetable;

import com.calnolio.lisa.widgets.table.SelectionVetoException;

public interface LNTreeTableSelectionListener {

	/**
	 * Asked before the selection changes.
	 *
	 * @throws SelectionVetoException to keep the old selection
	 */
	void selectionWillChange(LNTreeTableSelectionEvent event) throws SelectionVetoException;

	void selectionChanged(LNTreeTableSelectionEvent event);
}
