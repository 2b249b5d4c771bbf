package ln.base_binding.notnull;

import java.util.Objects;

import ln.base_binding.object.SimpleObject;

import org.jetbrains.annotations.NotNull;

/**
 * A property holding a value that is never null in a field.
 */
public class SimpleNotNullProperty<T> extends SimpleObject<T> implements NotNullProperty<T> {

	public SimpleNotNullProperty(@NotNull T value) {
		super(Objects.requireNonNull(value, "value"));
	}

	@Override
	public void set(@NotNull T value) {
		super.set(Objects.requireNonNull(value, "value"));
	}
}
