/*
 * Holds view settings in a map built on first access from the subclass's defaults, with an
 * optional validator per key. A set runs the key's validator, then the vetoable listeners, and
 * only then stores the value and tells the change listeners. Storing passes each value through its
 * validator's persistent form. Loading rebuilds the map from defaults plus data and reports each
 * difference; copies load this map into a new subclass instance.
 */
package com.calnolio.lisa.application.viewconfig;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeSupport;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.beans.VetoableChangeFacade;

/**
 * A view config that keeps its values in a map, starting from the persistent defaults. Values set
 * under a key with a validator pass the validator first.
 */
abstract class AbstractViewConfig implements ViewConfig {

	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	private final PropertyChangeFacade propertyChangeFacade = new PropertyChangeFacade(propertyChangeSupport);
	private final VetoableChangeSupport vetoableChangeSupport = new VetoableChangeSupport(this);
	private final VetoableChangeFacade vetoableChangeFacade = new VetoableChangeFacade(vetoableChangeSupport);
	/**
	 * One validator per key; a later setValidator for the same key replaces it.
	 */
	private final Map<String, ViewConfigValidator> validators = new HashMap<>();
	/**
	 * Null until properties() first builds it; loadFromPersistent swaps in a whole new map.
	 */
	private Map<String, Object> properties;
	/** Values for this session only: neither stored, copied nor told to listeners. */
	private final Map<String, Object> transientProperties = new HashMap<>();

	/** Created on first use, so subclasses are fully built before their defaults are asked for. */
	private Map<String, Object> properties() {
		if (properties == null) {
			properties = new HashMap<>(getPersistentDefaults());
		}
		return properties;
	}

	/** The values a new config starts with. */
	protected Map<String, Object> getPersistentDefaults() {
		// A new mutable map on each call, so subclasses can add their own defaults to the result
		// of the super call.
		return new HashMap<>();
	}

	/** Adapts stored values of older versions; by default nothing changes. */
	protected void legacyUpdatePersistentProperties(Map<String, Object> properties) {
	}

	protected abstract ViewConfig newInstanceForCreateCopy();

	public void setValidator(String property, ViewConfigValidator validator) {
		validators.put(property, validator);
	}

	@Override
	public Object getProperty(String property) {
		return properties().get(property);
	}

	@Override
	public boolean setProperty(String property, Object value) {
		ViewConfigValidator validator = validators.get(property);
		Object newValue = validator == null ? value : validator.validate(property, value);
		// Rejection means the validator returned null for a non-null value; a null value is never
		// rejected this way.
		if (validator != null && newValue == null && value != null) {
			return false;
		}
		Object old = properties().get(property);
		// Setting the value already held returns true without asking or telling any listener.
		if (Objects.equals(old, newValue)) {
			return true;
		}
		try {
			// Vetoable listeners see the validated value; a veto leaves the map unchanged.
			vetoableChangeSupport.fireVetoableChange(property, old, newValue);
		} catch (PropertyVetoException e) {
			return false;
		}
		properties().put(property, newValue);
		propertyChangeSupport.firePropertyChange(property, old, newValue);
		return true;
	}

	public Object getTransientProperty(String property) {
		return transientProperties.get(property);
	}

	public void setTransientProperty(String property, Object value) {
		transientProperties.put(property, value);
	}

	@Override
	public PropertyChangeFacade getPropertyChangeFacade() {
		return propertyChangeFacade;
	}

	@Override
	public VetoableChangeFacade getVetoableChangeFacade() {
		return vetoableChangeFacade;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	@Override
	public ViewConfig createCopy() {
		ViewConfig copy = newInstanceForCreateCopy();
		// The copy gets its own map of the same values through loadFromPersistent, so its defaults
		// and legacy update apply; validators, transient values and listeners stay behind.
		copy.loadFromPersistent(new HashMap<>(properties()));
		return copy;
	}

	@Override
	public Map<String, Object> storeToPersistent() {
		Map<String, Object> result = new HashMap<>();
		for (Map.Entry<String, Object> entry : properties().entrySet()) {
			ViewConfigValidator validator = validators.get(entry.getKey());
			result.put(entry.getKey(), validator == null ? entry.getValue() : validator.transformToPersistent(entry.getKey(), entry.getValue()));
		}
		return result;
	}

	/**
	 * The stored values are laid over the defaults, after the legacy update; listeners are told of
	 * each value that changed.
	 */
	@Override
	public void loadFromPersistent(Map<String, Object> data) {
		// Stored data wins over defaults, and the legacy update sees the merged map before it
		// takes effect.
		Map<String, Object> loaded = new HashMap<>(getPersistentDefaults());
		loaded.putAll(data);
		legacyUpdatePersistentProperties(loaded);
		// Read before the swap, so a config never accessed yet still has a defaults map to compare
		// against.
		Map<String, Object> old = properties();
		properties = loaded;
		// Only keys of the loaded map are compared, so a key that vanishes fires no event;
		// validators and vetoes are not consulted.
		for (Map.Entry<String, Object> entry : loaded.entrySet()) {
			if (!Objects.equals(old.get(entry.getKey()), entry.getValue())) {
				propertyChangeSupport.firePropertyChange(entry.getKey(), old.get(entry.getKey()), entry.getValue());
			}
		}
	}

	@Override
	public void kill() {
		// The returned listeners include per-property ones as proxies, and removing a proxy drops
		// that binding too.
		for (PropertyChangeListener listener : propertyChangeSupport.getPropertyChangeListeners()) {
			propertyChangeSupport.removePropertyChangeListener(listener);
		}
	}
}
