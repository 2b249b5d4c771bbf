package ln.base_data;

import java.math.BigDecimal;

import ln.base_data.num.IntData;
import ln.base_data.num.NumericData;
import ln.base_data.text.TextData;

import ln.base_encode.DecodingException;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the data types. NIL encodes to the empty string; other values go through
 * encodeNotNIL/decodeNotNIL.
 */
public abstract class AbstractDataType<T extends Data> implements DataType<T> {

	private static final long serialVersionUID = 1L;

	private final int id;
	private final T nil;
	private final ParameterCategory parameterCategory;

	protected AbstractDataType(int id, @NotNull T nil, @NotNull ParameterCategory parameterCategory) {
		this.id = id;
		this.nil = nil;
		this.parameterCategory = parameterCategory;
	}

	@Override
	public int getID() {
		return id;
	}

	@NotNull
	@Override
	public T NIL() {
		return nil;
	}

	@NotNull
	@Override
	public ParameterCategory getCategory() {
		return parameterCategory;
	}

	/**
	 * Values of this type are taken as they are; others are read from their plain text (the string
	 * of a text, the number of a number, else their own encoding).
	 */
	@NotNull
	@Override
	@SuppressWarnings("unchecked")
	public T convert(@NotNull Data data) {
		if (data.isNIL()) {
			return nil;
		}
		if (nil.getClass().isInstance(data)) {
			return (T) data;
		}
		String plain;
		if (data instanceof TextData) {
			plain = ((TextData<?>) data).getValue();
		} else if (data instanceof IntData) {
			plain = Long.toString(((IntData<?>) data).longValue());
		} else if (data instanceof NumericData) {
			plain = BigDecimal.valueOf(((NumericData<?>) data).doubleValue()).stripTrailingZeros().toPlainString();
		} else {
			plain = ((DataType<Data>) data.getDataType()).encode(data);
		}
		try {
			return decode(plain);
		} catch (DecodingException | RuntimeException e) {
			throw new IllegalArgumentException("can't convert " + data + " to " + this, e);
		}
	}

	@NotNull
	@Override
	public String encode(@NotNull T data) {
		return data.isNIL() ? "" : encodeNotNIL(data);
	}

	@NotNull
	@Override
	public T decode(@NotNull String data) throws DecodingException {
		if (data.isEmpty()) {
			return nil;
		}
		try {
			return decodeNotNIL(data);
		} catch (RuntimeException e) {
			throw new DecodingException("'" + data + "' is no " + getClass().getName(), e);
		}
	}

	protected abstract String encodeNotNIL(T data);

	/** @throws DecodingException (or a runtime exception) if the text is no encoding of a value */
	protected abstract T decodeNotNIL(String data) throws DecodingException;

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DataType && ((DataType<?>) obj).getID() == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "#" + id;
	}
}
