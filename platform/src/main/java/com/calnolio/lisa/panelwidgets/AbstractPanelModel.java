package com.calnolio.lisa.panelwidgets;

import java.beans.PropertyChangeSupport;

import com.calnolio.lisa.beans.PropertyChangeFacade;

import org.jetbrains.annotations.NotNull;

/**
 * Base of panel models: subclasses say how a key is read and written, this class tells the
 * listeners of changes.
 */
public abstract class AbstractPanelModel implements PanelModel {

	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	private final PropertyChangeFacade propertyChangeFacade = new PropertyChangeFacade(propertyChangeSupport);

	@Override
	public abstract <T> T get(@NotNull String key);

	@Override
	public abstract void set(@NotNull String key, Object value);

	@NotNull
	@Override
	public PropertyChangeFacade getPropertyChangeFacade() {
		return propertyChangeFacade;
	}

	/**
	 * Tells the listeners of the key its current value.
	 */
	public void firePropertyChange(String key) {
		propertyChangeSupport.firePropertyChange(key, null, get(key));
	}

	protected void firePropertyChange(String key, Object oldValue, Object newValue) {
		propertyChangeSupport.firePropertyChange(key, oldValue, newValue);
	}
}
