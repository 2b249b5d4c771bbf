package ln.base_data;

import java.util.Objects;

/**
 * A mutable holder of one data value, e.g. to pass a value out of a lambda.
 */
public class DataContainer<T extends Data> {

	private T value;

	public DataContainer(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DataContainer && Objects.equals(value, ((DataContainer<?>) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
