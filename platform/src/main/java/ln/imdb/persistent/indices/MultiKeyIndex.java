package ln.imdb.persistent.indices;

import java.util.Iterator;

/**
 * An index ordered by several keys; elements can be looked up by a prefix of the keys.
 */
public interface MultiKeyIndex<T> extends Index<T> {

	/** The elements whose first keys equal the given ones, in key order. */
	Iterator<T> getElements(Object... keys);
}
