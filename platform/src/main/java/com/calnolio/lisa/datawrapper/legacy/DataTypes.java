package com.calnolio.lisa.datawrapper.legacy;

import java.util.Locale;

import ln.base_data.num.Float64;
import ln.base_data.num.Int32;
import ln.base_data.num.Int64;
import ln.base_data.other.Bool;
import ln.base_data.text.VarChar;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.TimeOfDay;

import org.jetbrains.annotations.NotNull;

/**
 * The data types of the old data wrapper with the current types their values are read as.
 */
public enum DataTypes implements DataType<Object> {
	BOOLEAN(Bool.TYPE), DATE(Date.TYPE), DOUBLE(Float64.TYPE), INT(Int32.TYPE), LONG(Int64.TYPE), TIME(TimeOfDay.TYPE),
	VARCHAR_UNLIMITED(VarChar.TYPE);

	private final ln.base_data.DataType<?> currentDataType;

	DataTypes(ln.base_data.DataType<?> currentDataType) {
		this.currentDataType = currentDataType;
	}

	@Override
	@NotNull
	public ln.base_data.DataType<?> getCurrentDataType() {
		return currentDataType;
	}

	/**
	 * The type with the name (case ignored), as old model files write it.
	 *
	 * @throws IllegalArgumentException for an unknown name
	 */
	@NotNull
	public static DataTypes fromString(@NotNull String name) {
		return valueOf(name.trim().toUpperCase(Locale.ROOT));
	}
}
