package ln.base_binding.object;

/**
 * An observable value that can be set.
 */
public interface ObjectProperty<T> extends ObservableObject<T> {

	void set(T value);
}
