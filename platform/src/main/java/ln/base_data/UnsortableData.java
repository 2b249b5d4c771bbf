package ln.base_data;

/**
 * A data value without a natural order.
 */
public interface UnsortableData<T extends Data> extends Data<T> {
}
