/*
 * Each method passes its listener on to the wrapped vetoable support, so a listener registered
 * here is asked whenever the support's owner announces a change and may refuse it by throwing.
 * Removal must match the listener and, for the named forms, the property name.
 */
package com.calnolio.lisa.beans;

import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;

import org.jetbrains.annotations.NotNull;

/**
 * Lets others register at a vetoable change support without being able to fire events.
 */
public class VetoableChangeFacade {

	private final VetoableChangeSupport support;

	public VetoableChangeFacade(@NotNull VetoableChangeSupport support) {
		this.support = support;
	}

	public void addVetoableChangeListener(VetoableChangeListener listener) {
		support.addVetoableChangeListener(listener);
	}

	public void removeVetoableChangeListener(VetoableChangeListener listener) {
		support.removeVetoableChangeListener(listener);
	}

	public void addVetoableChangeListener(String propertyName, VetoableChangeListener listener) {
		support.addVetoableChangeListener(propertyName, listener);
	}

	public void removeVetoableChangeListener(String propertyName, VetoableChangeListener listener) {
		support.removeVetoableChangeListener(propertyName, listener);
	}
}
