package com.calnolio.lisa.application.viewconfig;

import java.beans.PropertyChangeListener;
import java.util.Map;

import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.beans.VetoableChangeFacade;

/**
 * View settings by key. A change is told to the listeners of its key; listeners may veto it.
 */
public interface ViewConfig {

	Object getProperty(String property);

	/**
	 * @return false when the value was vetoed or rejected, true when it is set
	 */
	boolean setProperty(String property, Object value);

	PropertyChangeFacade getPropertyChangeFacade();

	VetoableChangeFacade getVetoableChangeFacade();

	default void addPropertyChangeListener(PropertyChangeListener listener) {
		getPropertyChangeFacade().addPropertyChangeListener(listener);
	}

	default void removePropertyChangeListener(PropertyChangeListener listener) {
		getPropertyChangeFacade().removePropertyChangeListener(listener);
	}

	default void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getPropertyChangeFacade().addPropertyChangeListener(propertyName, listener);
	}

	default void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getPropertyChangeFacade().removePropertyChangeListener(propertyName, listener);
	}

	/** An independent copy with the same values. */
	ViewConfig createCopy();

	/** The values in the form they are stored in. */
	Map<String, Object> storeToPersistent();

	/** Takes over stored values. */
	void loadFromPersistent(Map<String, Object> data);

	/** Releases listeners this config holds on others. */
	void kill();
}
