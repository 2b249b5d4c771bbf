package com.calnolio.lisa.panelwidgets;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A panel model that keeps its values in a map.
 */
public class DefaultPanelModel extends AbstractPanelModel {

	private final Map<String, Object> values = new HashMap<>();

	@Override
	public Object get(@NotNull String key) {
		return values.get(key);
	}

	@Override
	public void set(@NotNull String key, Object value) {
		Object old = values.put(key, value);
		if (!Objects.equals(old, value)) {
			firePropertyChange(key, old, value);
		}
	}

	/** Sets every value of the map (telling the listeners of each changed key). */
	public void setAll(@NotNull Map<String, ?> map) {
		map.forEach(this::set);
	}

	/** A copy of all values. */
	@NotNull
	public Map<String, Object> copyPropertiesMap() {
		return new HashMap<>(values);
	}
}
