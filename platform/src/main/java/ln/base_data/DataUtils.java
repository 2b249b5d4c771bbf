package ln.base_data;

import ln.base_data.other.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for data values.
 */
public final class DataUtils {

	private DataUtils() {
	}

	/**
	 * The registered data type whose ID the text holds (as written to XML).
	 *
	 * @throws ln.base_encode.DecodingException where the text is no number or no type has that ID
	 */
	@NotNull
	public static DataType tryDecodeDataType(@NotNull String encoded) throws ln.base_encode.DecodingException {
		DataType<?> type;
		try {
			type = DataType.forID(Integer.parseInt(encoded.trim()));
		} catch (NumberFormatException e) {
			throw new ln.base_encode.DecodingException("no data type ID: " + encoded, e);
		}
		if (type == null) {
			throw new ln.base_encode.DecodingException("no data type with ID " + encoded);
		}
		return type;
	}

	/** A new random UUID. */
	@NotNull
	public static UUID createUUID() {
		return UUID.valueOf(java.util.UUID.randomUUID());
	}
}
