package ln.imdb.persistent.collections;

import ln.imdb.persistent.maps.PersistentHashMap;

/**
 * A pool of equal objects: each value is kept once and shared.
 */
public class PersistentObjectRepository<T> {

	private final PersistentHashMap<T, T> pool = new PersistentHashMap<>();

	/** The pooled object equal to the given one; the given one is pooled if there is none. */
	public T putIfAbsent(T value) {
		T existing = pool.get(value);
		if (existing != null) {
			return existing;
		}
		pool.put(value, value);
		return value;
	}

}
