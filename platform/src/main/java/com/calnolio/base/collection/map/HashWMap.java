/*
 * Wraps the given map as is and adds strict and forcing writes: inject refuses a key already
 * present, force overwrites, and absent removes. Iteration order follows the wrapped map.
 */
package com.calnolio.base.collection.map;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/**
 * The map behind {@link WMap}, backed by a plain map (insertion order).
 */
final class HashWMap<K, V> implements WMap<K, V>, Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<K, V> map;

	HashWMap(Map<K, V> map) {
		this.map = map;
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
		// Gives null both for a missing key and for a key mapped to null; containsKey tells the
		// two apart.
		return map.get(key);
	}

	@Override
	public void inject(K key, V value) {
		// Checks the key, not the value, so a key mapped to null still counts as present and
		// throws.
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

	@Override
	public Iterator<Entry<K, V>> iterator() {
		Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
		// Each call to next wraps the entry in a new Entry.of; remove isn't overridden, so it
		// throws UnsupportedOperationException through Iterator's default.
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
		return o instanceof HashWMap && map.equals(((HashWMap<?, ?>) o).map);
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
