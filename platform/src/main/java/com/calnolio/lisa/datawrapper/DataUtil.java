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

	/**
	 * The plain Java value of a data value: Long for whole numbers, BigDecimal for decimals,
	 * Double for other numbers, String for texts, the data value itself for all else; null for
	 * null and NIL.
	 */
	@Nullable
	public static Object getJavaObject(@Nullable Data<?> data) {
		if (data == null || data.isNIL()) {
			return null;
		}
		if (data instanceof ln.base_data.num.IntData) {
			return ((ln.base_data.num.IntData<?>) data).longValue();
		}
		if (data instanceof ln.base_data.num.DecimalData) {
			return ((ln.base_data.num.DecimalData<?>) data).bigDecimalValue();
		}
		if (data instanceof ln.base_data.num.NumericData) {
			return ((ln.base_data.num.NumericData<?>) data).doubleValue();
		}
		if (data instanceof ln.base_data.text.TextData) {
			return ((ln.base_data.text.TextData<?>) data).getValue();
		}
		return data;
	}

	/** The value as text in the display format; empty for null. */
	@NotNull
	public static String format(@Nullable Data<?> data) {
		return data == null ? "" : ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(data);
	}

	/** The value as it is shown and chosen in tables and lists: see {@link #getJavaObject(Data)}. */
	@Nullable
	public static Object toDisplayableObject(@Nullable Data<?> data) {
		return getJavaObject(data);
	}
}
