package ln.base_binding.bool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import ln.base_data.other.Bool;

/**
 * A writable boolean whose listeners hear of each change of its value.
 */
public final class W_ObservableBoolean {

	private final List<Consumer<Boolean>> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean value;

	private W_ObservableBoolean(boolean value) {
		this.value = value;
	}

	public static W_ObservableBoolean of(boolean value) {
		return new W_ObservableBoolean(value);
	}

	public boolean get() {
		return value;
	}

	public boolean isTrue() {
		return value;
	}

	public boolean isFalse() {
		return !value;
	}

	public void set(boolean newValue) {
		if (value != newValue) {
			value = newValue;
			for (Consumer<Boolean> listener : listeners) {
				listener.accept(newValue);
			}
		}
	}

	/**
	 * NIL counts as false.
	 */
	public void set(Bool newValue) {
		set(newValue != null && !newValue.isNIL() && newValue.booleanValue());
	}

	/** The listener gets the new value after each change. */
	public void addListener(Consumer<Boolean> listener) {
		listeners.add(listener);
	}

	public void removeListener(Consumer<Boolean> listener) {
		listeners.remove(listener);
	}

	@Override
	public String toString() {
		return Boolean.toString(value);
	}
}
