package com.calnolio.base.collection.map;

import java.util.NoSuchElementException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A map that can be read; iterates its entries.
 */
public interface RMap<K, V> extends Iterable<RMap.Entry<K, V>> {

	/**
	 * A key with its value.
	 */
	interface Entry<K, V> {

		K key();

		V value();

		@NotNull
		static <K, V> Entry<K, V> of(K key, V value) {
			return new SimpleEntry<>(key, value);
		}
	}

	int size();

	default boolean isEmpty() {
		return size() == 0;
	}

	boolean containsKey(Object key);

	/**
	 * The value of the key, or null when the key is missing.
	 */
	@Nullable
	V getOrNull(Object key);

	/**
	 * The value of the key; throws {@link NoSuchElementException} when the key is missing.
	 */
	default V get(Object key) {
		if (!containsKey(key)) {
			throw new NoSuchElementException("no key " + key);
		}
		return getOrNull(key);
	}

	default V getOrDefault(Object key, V defaultValue) {
		return containsKey(key) ? getOrNull(key) : defaultValue;
	}

	/**
	 * The plain entry behind {@link Entry#of}.
	 */
	final class SimpleEntry<K, V> implements Entry<K, V>, java.io.Serializable {

		private static final long serialVersionUID = 1L;

		private final K key;
		private final V value;

		SimpleEntry(K key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public K key() {
			return key;
		}

		@Override
		public V value() {
			return value;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Entry)) {
				return false;
			}
			Entry<?, ?> that = (Entry<?, ?>) o;
			return Objects.equals(key, that.key()) && Objects.equals(value, that.value());
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(key) ^ Objects.hashCode(value);
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}
	}
}
