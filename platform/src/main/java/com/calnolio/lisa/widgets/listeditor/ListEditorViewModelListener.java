package com.calnolio.lisa.widgets.listeditor;

/**
 * Told when the rows a list editor shows have changed.
 */
@FunctionalInterface
public interface ListEditorViewModelListener {

	void viewModelChanged();
}
