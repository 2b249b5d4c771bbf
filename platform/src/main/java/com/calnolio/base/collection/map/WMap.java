package com.calnolio.base.collection.map;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * A map that can be changed.
 */
public interface WMap<K, V> extends RMap<K, V> {

	/**
	 * Adds a new key; throws {@link IllegalStateException} when the key is already there.
	 */
	void inject(K key, V value);

	/**
	 * Sets the value of the key, whether or not the key is there.
	 */
	void force(K key, V value);

	/**
	 * Removes the key if it is there.
	 */
	void absent(Object key);

	@NotNull
	static <K, V> WMap<K, V> of() {
		return new HashWMap<>(new LinkedHashMap<>());
	}
}
