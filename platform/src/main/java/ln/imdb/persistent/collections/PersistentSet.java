package ln.imdb.persistent.collections;

import java.util.Set;

/**
 * A set whose changes are undone when the transaction is rolled back.
 */
public interface PersistentSet<E> extends Set<E> {
}
