package ln.base_data.collection;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.map.RMap;

import org.jetbrains.annotations.NotNull;

/**
 * An unchangeable map of data values by data keys, keeping the order of its keys.
 */
public final class ReadableDataMap<K, V> implements Serializable, ObjectIterable<RMap.RMapEntry<K, V>> {

	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<K, V> map = new LinkedHashMap<>();

	private ReadableDataMap(RMap<? extends K, ? extends V> source) {
		for (RMap.Entry<? extends K, ? extends V> entry : source) {
			map.put(entry.key(), entry.value());
		}
	}

	private ReadableDataMap(Map<? extends K, ? extends V> source) {
		map.putAll(source);
	}

	@NotNull
	public static <K, V> ReadableDataMap<K, V> valueOf(@NotNull RMap<? extends K, ? extends V> source) {
		return new ReadableDataMap<>(source);
	}

	/** A map with the entries of the JDK map, in its order. */
	@NotNull
	public static <K, V> ReadableDataMap<K, V> copyOf(@NotNull Map<? extends K, ? extends V> source) {
		return new ReadableDataMap<K, V>(source);
	}

	/** The entries, in key order. */
	@NotNull
	@Override
	public java.util.Iterator<RMap.RMapEntry<K, V>> iterator() {
		return map.entrySet().stream().map(e -> RMap.RMapEntry.of(e.getKey(), e.getValue())).iterator();
	}

	public V get(Object key) {
		return map.get(key);
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public int size() {
		return map.size();
	}

	/** The entries as a JDK map (a copy). */
	@NotNull
	public Map<K, V> toMap() {
		return new LinkedHashMap<>(map);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ReadableDataMap && ((ReadableDataMap<?, ?>) o).map.equals(map);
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
