package com.calnolio.base.collection.map;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * A changeable map that iterates its entries in insertion order.
 *
 * @param <K> type of the keys
 * @param <V> type of the values
 */
public final class WLinkedMap<K, V> implements WMap<K, V> {

	private final Map<K, V> map = new LinkedHashMap<>();

	private WLinkedMap() {
	}

	@NotNull
	public static <K, V> WLinkedMap<K, V> of() {
		return new WLinkedMap<>();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public V getOrNull(Object key) {
		return map.get(key);
	}

	/**
	 * The value of the key, or the supplied value (not stored) if the key is missing.
	 */
	public V getOrDefault(Object key, @NotNull Supplier<? extends V> defaultValue) {
		return map.containsKey(key) ? map.get(key) : defaultValue.get();
	}

	@Override
	public void inject(K key, V value) {
		if (map.containsKey(key)) {
			throw new IllegalStateException("key already present: " + key);
		}
		map.put(key, value);
	}

	@Override
	public void force(K key, V value) {
		map.put(key, value);
	}

	@Override
	public void absent(Object key) {
		map.remove(key);
	}

	/**
	 * Stores the supplied value unless the key is present.
	 */
	public void present(K key, @NotNull Supplier<? extends V> value) {
		if (!map.containsKey(key)) {
			map.put(key, value.get());
		}
	}

	/**
	 * The value of the key; stores and returns the supplied value if the key is missing.
	 */
	public V presentReturningValue(K key, @NotNull Supplier<? extends V> value) {
		if (!map.containsKey(key)) {
			map.put(key, value.get());
		}
		return map.get(key);
	}

	@Override
	public Iterator<Entry<K, V>> iterator() {
		Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
		return new Iterator<Entry<K, V>>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Entry<K, V> next() {
				Map.Entry<K, V> e = it.next();
				return Entry.of(e.getKey(), e.getValue());
			}
		};
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WLinkedMap<?, ?> other && map.equals(other.map);
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
