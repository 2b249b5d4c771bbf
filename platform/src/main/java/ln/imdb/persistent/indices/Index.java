package ln.imdb.persistent.indices;

import java.util.Iterator;

/**
 * Finds the objects put into it.
 */
public interface Index<T> {

	/** The element equal to the given one in this index; the given one is added if there is none. */
	T getOrAdd(T element);

	void remove(T element);

	Iterator<T> getAllElements();

	int size();
}
