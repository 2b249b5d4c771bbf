package ln.base_util;

/**
 * An object that can be seen as a T: a wrapper hands out the object it wraps; an object that is
 * a T itself gives itself, which is what the default does.
 */
public interface Castable<T> {

	@SuppressWarnings("unchecked")
	default T getCastedInstance() {
		return (T) this;
	}
}
