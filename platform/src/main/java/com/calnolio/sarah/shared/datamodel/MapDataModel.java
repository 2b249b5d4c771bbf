/*
 * Holds values by key in first-insertion order. putValue and removeValue change the map through
 * put and remove, then build a MapDataModelEvent with this model's generator parameter. The plain
 * get, put, putAll and remove change the map without building an event.
 */
package com.calnolio.sarah.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A data model holding values by key. Putting and removing through {@link #putValue} and
 * {@link #removeValue} gives events of the action types below.
 */
public class MapDataModel<K, V> extends AbstractDataModel {

	private static final long serialVersionUID = 1L;

	public static final byte VALUE_PUT = 30;
	public static final byte VALUE_REMOVED = 31;

	/**
	 * Putting a key that is already present replaces its value but keeps the key at its old place
	 * in iteration order.
	 */
	private final Map<K, V> map = new LinkedHashMap<>();

	public MapDataModel(DataModelGeneratorParameter dataModelGeneratorParameter) {
		super(dataModelGeneratorParameter);
	}

	/**
	 * The live map.
	 */
	@NotNull
	public Map<K, V> getMap() {
		return map;
	}

	public V get(Object key) {
		return map.get(key);
	}

	public V put(K key, V value) {
		return map.put(key, value);
	}

	public void putAll(@NotNull Map<? extends K, ? extends V> values) {
		// Goes through put for each entry, so an override of put in a subclass applies to every
		// entry.
		for (Map.Entry<? extends K, ? extends V> entry : values.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	public V remove(Object key) {
		return map.remove(key);
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	/**
	 * keySet and values are live views, so removing from them removes entries from the model.
	 */
	public Set<K> keySet() {
		return map.keySet();
	}

	public Collection<V> values() {
		return map.values();
	}

	public int size() {
		return map.size();
	}

	public MapDataModelEvent<K, V> putValue(K key, V value) {
		put(key, value);
		// The event carries the new value, not the one it replaced.
		return new MapDataModelEvent<>(getDataModelGeneratorParameter(), VALUE_PUT, key, value);
	}

	public MapDataModelEvent<K, V> removeValue(K key) {
		remove(key);
		// Builds the event even when the key was absent, and its value is always null.
		return new MapDataModelEvent<>(getDataModelGeneratorParameter(), VALUE_REMOVED, key, null);
	}
}
