package com.calnolio.sarah.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A data model holding values each found under several keys. Removing a value by any of its
 * keys removes all of its keys.
 */
public class MultipleMapDataModel<K, V> extends AbstractDataModel {

	private static final long serialVersionUID = 1L;

	private final Map<K, V> valuesByKey = new HashMap<>();
	private final Map<V, List<K>> keysByValue = new IdentityHashMap<>();

	public MultipleMapDataModel(DataModelGeneratorParameter dataModelGeneratorParameter) {
		super(dataModelGeneratorParameter);
	}

	/**
	 * Stores the value under all given keys; a key that held another value is taken from it.
	 */
	public void putKeyValues(V value, List<? extends K> keys) {
		if (keysByValue.containsKey(value)) {
			removeValue(value);
		}
		for (K key : keys) {
			V old = valuesByKey.put(key, value);
			if (old != null && old != value) {
				List<K> oldKeys = keysByValue.get(old);
				oldKeys.remove(key);
				if (oldKeys.isEmpty()) {
					keysByValue.remove(old);
				}
			}
		}
		keysByValue.put(value, new ArrayList<>(keys));
	}

	@Nullable
	public V get(Object key) {
		return valuesByKey.get(key);
	}

	public boolean containsKey(Object key) {
		return valuesByKey.containsKey(key);
	}

	/**
	 * Removes the value stored under the key together with all its keys; returns it, or null.
	 */
	@Nullable
	public V remove(Object key) {
		V value = valuesByKey.get(key);
		if (value != null) {
			removeValue(value);
		}
		return value;
	}

	private void removeValue(V value) {
		List<K> keys = keysByValue.remove(value);
		if (keys != null) {
			for (K key : keys) {
				valuesByKey.remove(key);
			}
		}
	}

	public Collection<V> values() {
		return keysByValue.keySet();
	}
}
