package com.calnolio.sarah.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A data model holding an inner map (of type M, from K2 to V) per outer key K.
 */
public class MapMapDataModel<K, M extends Map<K2, V>, K2, V> extends AbstractDataModel {

	private static final long serialVersionUID = 1L;

	private final Map<K, M> maps = new LinkedHashMap<>();

	public MapMapDataModel(DataModelGeneratorParameter dataModelGeneratorParameter) {
		super(dataModelGeneratorParameter);
	}

	/**
	 * The live inner map for the key, or null when the key has none.
	 */
	@Nullable
	public M getMap(K key) {
		return maps.get(key);
	}

	public M putMap(K key, M map) {
		return maps.put(key, map);
	}

	public M removeMap(K key) {
		return maps.remove(key);
	}

	public boolean containsKey(K key) {
		return maps.containsKey(key);
	}

	@Nullable
	public V get(K key, K2 innerKey) {
		M map = maps.get(key);
		return map == null ? null : map.get(innerKey);
	}

	public Set<K> keySet() {
		return maps.keySet();
	}

	public Set<Map.Entry<K, M>> entrySet() {
		return maps.entrySet();
	}
}
