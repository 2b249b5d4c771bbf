/*
 * Each method hands its listener straight to the wrapped support, so a listener added here
 * receives whatever the support's owner fires. Removing a listener needs the same listener and,
 * for the named forms, the same property name it was added with.
 */
package com.calnolio.lisa.beans;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.jetbrains.annotations.NotNull;

/**
 * Lets others register at a property change support without being able to fire events.
 */
public class PropertyChangeFacade {

	private final PropertyChangeSupport support;

	public PropertyChangeFacade(@NotNull PropertyChangeSupport support) {
		this.support = support;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	/**
	 * The listener receives only events whose property name matches this one.
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		support.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		support.removePropertyChangeListener(propertyName, listener);
	}
}
