package com.calnolio.lisa.widgets.combobox;

import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;

/**
 * The trees a tree selection field chooses from and the chosen path.
 */
public interface TreeSelectionFieldModel {

	/** Told after the selection changed. */
	interface SelectionListener {
		void selectionChanged(TreeSelectionFieldTreePath oldPath, TreeSelectionFieldTreePath newPath);
	}

	/** The chosen path; TreeSelectionFieldTreePath.EMPTY when nothing is chosen. */
	TreeSelectionFieldTreePath getSelection();

	void setSelection(TreeSelectionFieldTreePath path);

	/**
	 * @throws SelectionException when the path may not be chosen
	 */
	void checkSelection(TreeSelectionFieldTreePath path) throws SelectionException;

	/** The node the path leads to; null for an empty path. */
	Object toObject(TreeSelectionFieldTreePath path);

	/** The path to the node in the first tree that holds it; EMPTY when none does. */
	TreeSelectionFieldTreePath toTreePath(Object node);

	int getModelCount();

	LNTreeTableModel getModel(int index);

	/** The model of the tree shown at the index in the popup; by default the model itself. */
	default LNTreeTableModel getPopupModel(int index) {
		return getModel(index);
	}

	void addSelectionListener(SelectionListener listener);

	void removeSelectionListener(SelectionListener listener);

	void activate();

	void deactivate();
}
