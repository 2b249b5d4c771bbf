package ln.base_data;

import java.io.Serializable;

import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A value of one of the registered data types. A value may be NIL (no value).
 */
public interface Data<T extends Data> extends Serializable {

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
}
