package com.calnolio.lisa.widgets.listeditor;

/**
 * Told when another row of a list editor gets the focus.
 */
@FunctionalInterface
public interface ListEditorFocusedRowListener {

	/** @param newFocusedRowIndex the focused row; -1 for none */
	void focusedRowChanged(int newFocusedRowIndex);
}
