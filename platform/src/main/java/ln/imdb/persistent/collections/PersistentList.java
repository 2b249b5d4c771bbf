package ln.imdb.persistent.collections;

import java.util.List;

/**
 * A list whose changes are undone when the transaction is rolled back.
 */
public interface PersistentList<E> extends List<E> {
}
