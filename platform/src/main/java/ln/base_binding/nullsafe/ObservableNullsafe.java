package ln.base_binding.nullsafe;

import ln.base_binding.ObservableValue;

/**
 * An observable value that is never null.
 */
public interface ObservableNullsafe<T> extends ObservableValue<T> {
}
