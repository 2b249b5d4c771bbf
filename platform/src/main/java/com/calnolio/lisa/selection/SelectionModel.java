package com.calnolio.lisa.selection;

import java.beans.PropertyChangeListener;

/**
 * Holds what is selected in a selection field; listeners hear of each change (the event's old and
 * new values are the selections).
 */
public interface SelectionModel {

	Object getSelection();

	void setSelection(Object selection);

	/** Starts following the source the selection comes from. */
	void activate();

	/** Stops following the source. */
	void deactivate();

	void addSelectionModelListener(PropertyChangeListener listener);

	void removeSelectionModelListener(PropertyChangeListener listener);
}
