package ln.base_data;

import java.io.Serializable;

import ln.base_data.i18n.UIName;

import ln.base_encode.DecodingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type of a data value: its id, its NIL value, and its text encoding. Types are found by id
 * through {@link #forID(int)}.
 */
public interface DataType<T extends Data> extends Serializable {

	/**
	 * Unique over all registered types; part of every encoded value.
	 */
	int getID();

	@NotNull
	T NIL();

	@NotNull
	UIName getUIName();

	/** The type this one is built on; a type built on none (every type here) is its own base. */
	@NotNull
	default DataType<T> getBaseDataType() {
		return this;
	}

	@NotNull
	ParameterCategory getCategory();

	/**
	 * The given value as a value of this type (NIL stays NIL).
	 *
	 * @throws IllegalArgumentException if the value can't be taken as this type
	 */
	@NotNull
	T convert(@NotNull Data data);

	@NotNull
	String encode(@NotNull T data);

	/**
	 * @throws DecodingException if the text is no encoding of a value of this type
	 */
	@NotNull
	T decode(@NotNull String data) throws DecodingException;

	/**
	 * The registered type with the given id, or null.
	 */
	@Nullable
	static DataType<?> forID(int id) {
		return DataTypeRegistry.get(id);
	}
}
