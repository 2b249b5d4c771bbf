package ln.imdb.persistent.maps;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A persistent map that keeps the order in which its keys were added. After a rollback a removed
 * key returns at the end.
 */
public class PersistentLinkedHashMap<K, V> extends PersistentHashMap<K, V> {

	public PersistentLinkedHashMap() {
		super(new LinkedHashMap<>(), true);
	}

	public PersistentLinkedHashMap(Map<? extends K, ? extends V> source) {
		super(new LinkedHashMap<>(source), true);
	}
}
