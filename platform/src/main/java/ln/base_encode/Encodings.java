package ln.base_encode;

import java.util.Base64;

import ln.base_data.Data;
import ln.base_data.DataType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text encoding of data values as stored in XML: "typeID:encodedValue", e.g. "100:" for a NIL
 * Date. The type is looked up by its id among the registered data types.
 */
public final class Encodings {

	private Encodings() {
	}

	@Nullable
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static String encodeToXML(@Nullable Data data) {
		if (data == null) {
			return null;
		}
		DataType type = data.getDataType();
		return type.getID() + ":" + type.encode(data);
	}

	/**
	 * @throws IllegalArgumentException if the text isn't an encoded value of a registered type
	 */
	@Nullable
	public static Data decodeFromXML(@Nullable String encoded) {
		if (encoded == null) {
			return null;
		}
		int colon = encoded.indexOf(':');
		if (colon <= 0) {
			throw new IllegalArgumentException("not an encoded data value: " + encoded);
		}
		int id;
		try {
			id = Integer.parseInt(encoded.substring(0, colon));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not an encoded data value: " + encoded, e);
		}
		DataType<?> type = DataType.forID(id);
		if (type == null) {
			throw new IllegalArgumentException("unknown data type " + id + " in " + encoded);
		}
		try {
			return type.decode(encoded.substring(colon + 1));
		} catch (DecodingException e) {
			throw new IllegalArgumentException("not an encoded data value: " + encoded, e);
		}
	}

	/**
	 * Decodes a value that must be of the given class.
	 *
	 * @throws IllegalArgumentException if it can't be decoded or is of another class
	 */
	@Nullable
	public static <T> T decodeObject(@Nullable String encoded, @NotNull Class<T> expected) {
		Data data = decodeFromXML(encoded);
		if (data != null && !expected.isInstance(data)) {
			throw new IllegalArgumentException("expected " + expected.getName() + " but decoded " + data.getClass().getName());
		}
		return expected.cast(data);
	}

	/**
	 * Like decodeObject, but null where the text can't be decoded to that class.
	 */
	@Nullable
	public static <T> T tryDecodeFromXML(@Nullable String encoded, @NotNull Class<T> expected) {
		try {
			return decodeObject(encoded, expected);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Like decodeObject, but failing with an IllegalStateException.
	 */
	@Nullable
	public static <T> T decodeThrowIllegalStateException(@Nullable String encoded, @NotNull Class<T> expected) {
		try {
			return decodeObject(encoded, expected);
		} catch (RuntimeException e) {
			throw new IllegalStateException("can't decode " + encoded, e);
		}
	}

	@NotNull
	public static String encodeBase64(@NotNull byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	@NotNull
	public static byte[] decodeBase64(@NotNull String text) {
		return Base64.getDecoder().decode(text);
	}
}
