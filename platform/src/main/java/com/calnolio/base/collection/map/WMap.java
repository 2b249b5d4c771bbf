package com.calnolio.base.collection.map;

import java.util.LinkedHashMap;
import java.util.function.Supplier;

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

	/**
	 * The value of the key; if the key is not there, the supplied value is added first.
	 */
	default V presentReturningValue(K key, @NotNull Supplier<? extends V> value) {
		if (containsKey(key)) {
			return getOrNull(key);
		}
		V newValue = value.get();
		inject(key, newValue);
		return newValue;
	}

	/**
	 * Adds the supplied value if the key is not there yet.
	 */
	default WMap<K, V> present(K key, @NotNull Supplier<? extends V> value) {
		presentReturningValue(key, value);
		return this;
	}

	@NotNull
	static <K, V> WMap<K, V> of() {
		return new HashWMap<>(new LinkedHashMap<>());
	}
}
