package com.calnolio.sarah.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

/**
 * A change in a map data model under the given key; the value is the new value (null when the
 * key was removed).
 */
public class MapDataModelEvent<K, V> extends DataModelEvent {

	private static final long serialVersionUID = 1L;

	private final K key;

	public MapDataModelEvent(DataModelGeneratorParameter dataModelGeneratorParameter, byte actionType, K key, V value) {
		super(dataModelGeneratorParameter, actionType, value);
		this.key = key;
	}

	public K getKey() {
		return key;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V getValue() {
		return (V) value;
	}
}
