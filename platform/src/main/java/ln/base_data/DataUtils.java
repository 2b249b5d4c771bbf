package ln.base_data;

import ln.base_data.other.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for data values.
 */
public final class DataUtils {

	private DataUtils() {
	}

	/** A new random UUID. */
	@NotNull
	public static UUID createUUID() {
		return UUID.valueOf(java.util.UUID.randomUUID());
	}
}
