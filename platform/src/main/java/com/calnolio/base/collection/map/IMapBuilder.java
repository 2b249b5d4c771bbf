package com.calnolio.base.collection.map;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Collects keys and values and then builds an IMap of them, keeping the order of the keys.
 */
public class IMapBuilder<K, V> {

	private final Map<K, V> map = new LinkedHashMap<>();

	@NotNull
	public static <K, V> IMapBuilder<K, V> of() {
		return new IMapBuilder<>();
	}

	/** Adds a new key; throws IllegalStateException if it is there already. */
	@NotNull
	public IMapBuilder<K, V> inject(K key, V value) {
		if (map.containsKey(key)) {
			throw new IllegalStateException("key already present: " + key);
		}
		map.put(key, value);
		return this;
	}

	/** Adds the keys of the map; throws IllegalStateException for a key that is there already. */
	@NotNull
	public IMapBuilder<K, V> injectAll(@NotNull RMap<? extends K, ? extends V> entries) {
		for (RMap.Entry<? extends K, ? extends V> entry : entries) {
			inject(entry.key(), entry.value());
		}
		return this;
	}

	/** Sets the value of the key, whether or not it is there. */
	@NotNull
	public IMapBuilder<K, V> force(K key, V value) {
		map.put(key, value);
		return this;
	}

	/** Adds the key with the supplied value if it isn't there. */
	@NotNull
	public IMapBuilder<K, V> present(K key, @NotNull Supplier<? extends V> value) {
		presentReturningValue(key, value);
		return this;
	}

	/** The value of the key, added from the supplier first if the key isn't there. */
	public V presentReturningValue(K key, @NotNull Supplier<? extends V> value) {
		return map.computeIfAbsent(key, k -> value.get());
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public V get(Object key) {
		return map.get(key);
	}

	public int size() {
		return map.size();
	}

	@NotNull
	public IMap<K, V> build() {
		return IMap.ofAll(map);
	}
}
