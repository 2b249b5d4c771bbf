package ln.base_binding;

/**
 * A value whose changes can be listened to.
 */
public interface ObservableValue<T> {

	T get();

	/** The value as a plain object (the same as get()). */
	default Object getValueAsObject() {
		return get();
	}

	void addChangeListener(ValueChangeListener<T> listener);

	void removeChangeListener(ValueChangeListener<T> listener);
}
