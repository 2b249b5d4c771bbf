package ln.base_data;

/**
 * A data value with a natural order; NIL sorts before every other value.
 */
public interface NaturalOrderedData<T extends Data> extends Data<T>, Comparable<T> {
}
