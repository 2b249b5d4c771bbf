package com.calnolio.base.collection.map;

import com.calnolio.base.collection.iterate.ObjectIterable;
import java.util.stream.StreamSupport;
import java.util.function.Function;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A map that can be read; iterates its entries.
 */
public interface RMap<K, V> extends Iterable<RMap.Entry<K, V>>, com.calnolio.base.scotty.Beamable {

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

	/**
	 * A key with its value, as the entries of a map are handed out.
	 */
	interface RMapEntry<K, V> extends Entry<K, V> {

		@NotNull
		static <K, V> RMapEntry<K, V> of(K key, V value) {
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

	/** The value under the key; empty when there is none (or it is null). */
	@NotNull
	default java.util.Optional<V> getAsOptional(Object key) {
		return java.util.Optional.ofNullable(getOrNull(key));
	}

	/** The entries as a new list in the comparator's order. */
	default java.util.List<Entry<K, V>> sorted(java.util.Comparator<? super Entry<K, V>> comparator) {
		java.util.List<Entry<K, V>> entries = new java.util.ArrayList<>();
		for (Entry<K, V> entry : this) {
			entries.add(entry);
		}
		entries.sort(comparator);
		return entries;
	}

	default V getOrDefault(Object key, V defaultValue) {
		return containsKey(key) ? getOrNull(key) : defaultValue;
	}

	/**
	 * The value of the key, or the supplied value when the key is missing.
	 */
	default V getOrDefault(Object key, @NotNull java.util.function.Supplier<? extends V> defaultValue) {
		return containsKey(key) ? getOrNull(key) : defaultValue.get();
	}

	/**
	 * Maps each entry to a new key and value.
	 */
	@NotNull
	default <K2, V2> ObjectIterable<Entry<K2, V2>> mapToMapEntry(@NotNull Function<? super Entry<K, V>, ? extends K2> keyMapper,
			@NotNull Function<? super Entry<K, V>, ? extends V2> valueMapper) {
		return () -> StreamSupport.stream(spliterator(), false)
				.<Entry<K2, V2>>map(e -> Entry.of(keyMapper.apply(e), valueMapper.apply(e))).iterator();
	}

	/**
	 * The plain entry behind {@link Entry#of}.
	 */
	final class SimpleEntry<K, V> implements RMapEntry<K, V>, java.io.Serializable {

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
