package com.calnolio.lisa.selection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of selection models: keeps the listeners; subclasses say where the selection lives and
 * call fireSelectionModelEvent when it changes.
 */
public abstract class AbstractSelectionModel implements SelectionModel {

	public static final String SELECTION_PROPERTY = "selection";

	private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void activate() {
	}

	@Override
	public void deactivate() {
	}

	@Override
	public void addSelectionModelListener(PropertyChangeListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeSelectionModelListener(PropertyChangeListener listener) {
		listeners.remove(listener);
	}

	/** Tells the listeners that the selection changed from old to new. */
	protected void fireSelectionModelEvent(Object source, Object oldSelection, Object newSelection) {
		PropertyChangeEvent event = new PropertyChangeEvent(source, SELECTION_PROPERTY, oldSelection, newSelection);
		for (PropertyChangeListener listener : listeners) {
			listener.propertyChange(event);
		}
	}
}
