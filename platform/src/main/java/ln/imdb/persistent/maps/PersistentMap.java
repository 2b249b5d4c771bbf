package ln.imdb.persistent.maps;

import java.util.Map;

/**
 * A map whose changes are undone when the transaction is rolled back.
 */
public interface PersistentMap<K, V> extends Map<K, V> {
}
