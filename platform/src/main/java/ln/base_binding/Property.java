package ln.base_binding;

/**
 * An observable value that can be set.
 */
public interface Property<T> extends ObservableValue<T> {

	void set(T value);
}
