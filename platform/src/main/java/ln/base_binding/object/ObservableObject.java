package ln.base_binding.object;

/**
 * A value that can be observed.
 */
public interface ObservableObject<T> {

	T get();
}
