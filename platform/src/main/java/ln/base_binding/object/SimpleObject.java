package ln.base_binding.object;

/**
 * An observable value held in a field; it can be set.
 */
public class SimpleObject<T> implements ObjectProperty<T> {

	private T value;

	public SimpleObject(T value) {
		this.value = value;
	}

	@Override
	public T get() {
		return value;
	}

	@Override
	public void set(T value) {
		this.value = value;
	}


	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
