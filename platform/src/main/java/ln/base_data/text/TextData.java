package ln.base_data.text;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * A data value that holds a plain string.
 */
public interface TextData<T extends TextData<T>> extends Data<T> {

	/**
	 * The held string; "" for NIL.
	 */
	@NotNull
	String getValue();

	default boolean isEmpty() {
		return getValue().isEmpty();
	}
}
