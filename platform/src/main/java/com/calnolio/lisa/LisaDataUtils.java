package com.calnolio.lisa;

import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Conversions between script values and data values.
 */
public final class LisaDataUtils {

	private LisaDataUtils() {
	}

	/** An empty or null script date gives Date.NIL. */
	@NotNull
	public static Date toDate(@Nullable ln.source.api.Date date) {
		return date == null || date.isEmpty() ? Date.NIL : Date.valueOf(date.getYear(), date.getMonth(), date.getDay());
	}
}
