package ln.base_binding.object;

/**
 * A property holding its value in a field.
 */
public class SimpleObjectProperty<T> extends SimpleObject<T> {

	public SimpleObjectProperty(T value) {
		super(value);
	}
}
