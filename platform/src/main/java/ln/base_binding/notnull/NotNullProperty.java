package ln.base_binding.notnull;

import ln.base_binding.Property;
import ln.base_binding.nullsafe.ObservableNullsafe;

/**
 * A property that never holds null.
 */
public interface NotNullProperty<T> extends Property<T>, ObservableNullsafe<T> {
}
