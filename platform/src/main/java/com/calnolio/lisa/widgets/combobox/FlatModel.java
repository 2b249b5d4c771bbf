package com.calnolio.lisa.widgets.combobox;

/**
 * The nodes of a tree as one list, for choosing without opening the tree.
 */
public interface FlatModel {

	/** The index of the tree model the paths belong to. */
	void setModelIndex(int index);

	int getSize();

	TreeSelectionFieldTreePath getElementAt(int index);
}
