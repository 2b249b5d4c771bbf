/*
 * Subclasses fire events through the protected methods on one shared PropertyChangeSupport, with
 * this model as the event source. Outside code only reaches the facade wrapped around that same
 * support, so it can listen but cannot fire.
 */
package com.calnolio.lisa.beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;

/**
 * Base for models that publish property changes through a {@link PropertyChangeFacade}.
 */
public abstract class AbstractPropertyChangeModel {

	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	private final PropertyChangeFacade propertyChangeFacade = new PropertyChangeFacade(propertyChangeSupport);

	public PropertyChangeFacade getPropertyChangeFacade() {
		return propertyChangeFacade;
	}

	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	protected void firePropertyChange(PropertyChangeEvent event) {
		propertyChangeSupport.firePropertyChange(event);
	}
}
