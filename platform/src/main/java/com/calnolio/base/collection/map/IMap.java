package com.calnolio.base.collection.map;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collector;

import com.calnolio.base.collection.iterate.ObjectIterable;

import org.jetbrains.annotations.NotNull;

/**
 * A map that can't be changed; it keeps the order in which the keys were given.
 */
public interface IMap<K, V> extends RMap<K, V> {

	/** The values in the order of their keys. */
	@NotNull
	ObjectIterable<V> values();

	@NotNull
	static <K, V> IMap<K, V> of() {
		return new LinkedIMap<>(new LinkedHashMap<>());
	}

	@NotNull
	static <K, V> IMap<K, V> of(K key, V value) {
		Map<K, V> map = new LinkedHashMap<>();
		map.put(key, value);
		return new LinkedIMap<>(map);
	}

	@NotNull
	static <K, V> IMap<K, V> ofAll(@NotNull RMap<? extends K, ? extends V> source) {
		Map<K, V> map = new LinkedHashMap<>();
		for (RMap.Entry<? extends K, ? extends V> entry : source) {
			map.put(entry.key(), entry.value());
		}
		return new LinkedIMap<>(map);
	}

	@NotNull
	static <K, V> IMap<K, V> ofAll(@NotNull Map<? extends K, ? extends V> source) {
		return new LinkedIMap<>(new LinkedHashMap<>(source));
	}

	/** Collects map entries into a map; a key given twice throws IllegalStateException. */
	@NotNull
	static <K, V> Collector<RMap.Entry<K, V>, ?, IMap<K, V>> collector() {
		return Collector.<RMap.Entry<K, V>, Map<K, V>, IMap<K, V>>of(LinkedHashMap::new, (map, entry) -> {
			if (map.containsKey(entry.key())) {
				throw new IllegalStateException("key given twice: " + entry.key());
			}
			map.put(entry.key(), entry.value());
		}, (a, b) -> {
			for (Map.Entry<K, V> e : b.entrySet()) {
				if (a.containsKey(e.getKey())) {
					throw new IllegalStateException("key given twice: " + e.getKey());
				}
				a.put(e.getKey(), e.getValue());
			}
			return a;
		}, LinkedIMap::new);
	}

	/** Collects values into a map by the key and value functions; a key given twice throws IllegalStateException. */
	@NotNull
	static <T, K, V> Collector<T, ?, IMap<K, V>> collector(@NotNull java.util.function.Function<? super T, ? extends K> keyMapper,
			@NotNull java.util.function.Function<? super T, ? extends V> valueMapper) {
		return java.util.stream.Collectors.collectingAndThen(
				java.util.stream.Collectors.mapping(t -> RMap.Entry.<K, V>of(keyMapper.apply(t), valueMapper.apply(t)), collector()),
				m -> m);
	}

	/** The value of the key, empty when the key is missing. */
	@NotNull
	default java.util.Optional<V> getAsOptional(Object key) {
		return java.util.Optional.ofNullable(getOrNull(key));
	}

	/** The map kept in a LinkedHashMap. */
	final class LinkedIMap<K, V> implements IMap<K, V>, java.io.Serializable {

		private static final long serialVersionUID = 1L;

		private final Map<K, V> map;

		LinkedIMap(Map<K, V> map) {
			this.map = Collections.unmodifiableMap(map);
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

		@NotNull
		@Override
		public ObjectIterable<V> values() {
			return map.values()::iterator;
		}

		@Override
		public Iterator<Entry<K, V>> iterator() {
			Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
			return new Iterator<>() {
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
			return o instanceof LinkedIMap && map.equals(((LinkedIMap<?, ?>) o).map);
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
}
