package com.calnolio.lisa.widgets.listeditor;

/**
 * Translates between the row indexes a list editor shows (e.g. sorted or filtered) and those of its model.
 */
public interface ViewModelIndexHandler {

	int toModelIndex(int viewIndex);

	int toViewIndex(int modelIndex);
}
