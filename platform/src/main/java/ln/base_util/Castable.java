package ln.base_util;

/**
 * A wrapper that hands out the object it wraps.
 */
public interface Castable<T> {

	T getCastedInstance();
}
