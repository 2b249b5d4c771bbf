/*
 * Holds one value in a field and calls each registered listener with the old and new value
 * whenever set replaces it with a value that is not equal to it.
 */
package ln.base_binding.object;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import ln.base_binding.Property;
import ln.base_binding.ValueChangeListener;

/**
 * An observable value held in a field; it can be set.
 */
public class SimpleObject<T> implements ObjectProperty<T>, Property<T> {

	/**
	 * A copy-on-write list lets a listener add or remove listeners while set is looping over them,
	 * because the loop walks a snapshot.
	 */
	private final List<ValueChangeListener<T>> listeners = new CopyOnWriteArrayList<>();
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
		T oldValue = this.value;
		this.value = value;
		// The field is updated before listeners run, so get inside a listener already returns the
		// new value; a set from null to null, or to an equal value, calls no listener.
		if (!Objects.equals(oldValue, value)) {
			for (ValueChangeListener<T> listener : listeners) {
				listener.changed(this, oldValue, value);
			}
		}
	}

	@Override
	public void addChangeListener(ValueChangeListener<T> listener) {
		listeners.add(listener);
	}

	@Override
	public void removeChangeListener(ValueChangeListener<T> listener) {
		listeners.remove(listener);
	}


	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
