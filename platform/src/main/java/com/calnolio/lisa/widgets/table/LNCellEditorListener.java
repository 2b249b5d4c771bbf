package com.calnolio.lisa.widgets.table;

/**
 * Told by an {@link LNCellEditor} when its edit ends.
 */
public interface LNCellEditorListener {

	/** The edit ended and its value is to be taken over. */
	void editingCommited();

	/** The edit ended and its value is to be dropped. */
	void editingAborted();
}
