package com.calnolio.lisa.widgets.table;

/**
 * Lets a table model have a cell edited: the table showing the model registers one and starts the edit when asked.
 */
public interface LNTableEditingCellHandler {

	/** Starts editing the data cell, if it is shown and editable. */
	void startEditing(int row, int column);
}
