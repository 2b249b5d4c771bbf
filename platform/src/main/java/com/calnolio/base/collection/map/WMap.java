package com.calnolio.base.collection.map;

import com.calnolio.base.collection.iterate.ObjectIterable;

import java.util.LinkedHashMap;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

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
	 * Sets the value of the key and returns the value it had before, null when the key was not there.
	 */
	default V forceReturningOldValue(K key, V value) {
		V old = getOrNull(key);
		force(key, value);
		return old;
	}

	/**
	 * Removes the key if it is there.
	 */
	void absent(Object key);

	/**
	 * Removes the key, which must be there.
	 *
	 * @throws java.util.NoSuchElementException if the key is not there
	 */
	default void extract(Object key) {
		extractReturningValue(key);
	}

	/**
	 * Removes the key, which must be there, and returns its value.
	 *
	 * @throws java.util.NoSuchElementException if the key is not there
	 */
	default V extractReturningValue(Object key) {
		V value = get(key);
		absent(key);
		return value;
	}

	/** The keys, in the map's order. */
	default ObjectIterable<K> keys() {
		return () -> StreamSupport.stream(spliterator(), false).map(RMap.Entry::key).iterator();
	}

	/** The values, in the order of their keys. */
	default ObjectIterable<V> values() {
		return () -> StreamSupport.stream(spliterator(), false).map(RMap.Entry::value).iterator();
	}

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
	default void present(K key, @NotNull Supplier<? extends V> value) {
		presentReturningValue(key, value);
	}

	/** Puts all entries of the other map, replacing values under keys already present. */
	default void injectAll(@NotNull RMap<? extends K, ? extends V> other) {
		for (RMap.Entry<? extends K, ? extends V> entry : other) {
			force(entry.key(), entry.value());
		}
	}

	@NotNull
	static <K, V> WMap<K, V> of() {
		return new HashWMap<>(new LinkedHashMap<>());
	}
}
