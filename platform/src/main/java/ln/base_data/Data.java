package ln.base_data;

import java.io.Serializable;

import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A value of one of the registered data types. A value may be NIL (no value). A data value
 * shows itself as itself.
 */
public interface Data<T extends Data> extends Serializable, Translatable {

	@NotNull
	@Override
	default Data toData() {
		return this;
	}

	@NotNull
	@Override
	default Data toData(@NotNull DataFormatContext context) {
		return this;
	}

	@NotNull
	DataType<T> getDataType();

	boolean isNIL();

	/**
	 * The value as text for the given context; NIL gives Text.NIL.
	 */
	@NotNull
	Text format(@NotNull DataFormatContext context);

	/**
	 * The value in its type's text encoding ("" for NIL).
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	default String encode() {
		return ((DataType<Data>) getDataType()).encode(this);
	}

	/**
	 * The value with its type id ("typeID:encodedValue"), as Encodings.decodeObject reads it back.
	 */
	@NotNull
	default String encodeObject() {
		return ln.base_encode.Encodings.encodeToXML(this);
	}
}
