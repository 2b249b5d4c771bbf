/*
 * Keeps one named part's computed values in a concurrent map, so its get, put, remove and size
 * calls can run from several threads at once.
 */
package ln.imdb.caching;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * One named part of a cache, holding computed values by key.
 */
public class ValueCachePart {

	@NotNull
	private final String name;
	/**
	 * ConcurrentHashMap rejects null keys and values, so passing null to get, put or remove throws
	 * NullPointerException.
	 */
	private final Map<Object, Object> values = new ConcurrentHashMap<>();

	public ValueCachePart(@NotNull String name) {
		this.name = name;
	}

	@NotNull
	public String getName() {
		return name;
	}

	public Object get(@NotNull Object key) {
		return values.get(key);
	}

	public void put(@NotNull Object key, @NotNull Object value) {
		values.put(key, value);
	}

	public void remove(@NotNull Object key) {
		values.remove(key);
	}

	public int size() {
		return values.size();
	}

	@Override
	public String toString() {
		return name + ": " + values.size() + " cached values";
	}
}
