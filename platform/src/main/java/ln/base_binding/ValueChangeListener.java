package ln.base_binding;

/**
 * Hears of each change of an observable value.
 */
@FunctionalInterface
public interface ValueChangeListener<T> {

	void changed(ObservableValue<T> valueModel, T oldValue, T newValue);
}
