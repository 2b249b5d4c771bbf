package com.calnolio.lisa.datawrapper;

import ln.base_data.Data;
import ln.base_data.other.UserDefinedDataType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Conversions of plain values to data values.
 */
public final class DataUtil {

	private DataUtil() {
	}

	/**
	 * The value as a value of the type: data values are converted, other objects are read from
	 * their text; null gives NIL.
	 *
	 * @throws IllegalArgumentException if the value can't be converted or breaks the type's constraint
	 */
	@NotNull
	public static Data convertValue(@NotNull UserDefinedDataType<?> dataType, @Nullable Object value) {
		return dataType.accept(value);
	}
}
