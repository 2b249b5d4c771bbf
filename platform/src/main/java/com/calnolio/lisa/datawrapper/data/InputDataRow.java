package com.calnolio.lisa.datawrapper.data;

import ln.base_data.Data;
import ln.base_data.num.NumericData;
import ln.base_data.other.Bool;
import ln.base_data.text.AbstractTextData;
import ln.base_data.time.point.DateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row of values, one per column of its meta data. The typed getters read NIL as null
 * (texts, dates as Date.EMPTY) or 0 (numbers) and false (booleans).
 */
public interface InputDataRow {

	@NotNull
	DataRowMetaData getMetaData();

	@NotNull
	Data getData(int index);

	/**
	 * @throws IllegalArgumentException if there is no column of that name
	 */
	@NotNull
	default Data getData(@Nullable String columnName) {
		return getData(DataRows.indexOf(getMetaData(), columnName));
	}

	@Nullable
	default String getString(int index) {
		Data d = getData(index);
		if (d.isNIL()) {
			return null;
		}
		return d instanceof AbstractTextData ? ((AbstractTextData<?>) d).stringValue() : d.toString();
	}

	@Nullable
	default String getString(@Nullable String columnName) {
		return getString(DataRows.indexOf(getMetaData(), columnName));
	}

	/**
	 * @throws IllegalStateException if the value isn't a number
	 */
	default double getDouble(int index) {
		Data d = getData(index);
		if (d.isNIL()) {
			return 0;
		}
		if (d instanceof NumericData) {
			return ((NumericData<?>) d).doubleValue();
		}
		throw new IllegalStateException("column " + index + " holds no number: " + d);
	}

	/**
	 * @throws IllegalStateException if the value isn't a number
	 */
	default double getDouble(@Nullable String columnName) {
		return getDouble(DataRows.indexOf(getMetaData(), columnName));
	}

	/**
	 * @throws IllegalStateException if the value isn't a number
	 */
	default int getInt(int index) {
		return (int) getLong(index);
	}

	/**
	 * @throws IllegalStateException if the value isn't a number
	 */
	default int getInt(@Nullable String columnName) {
		return getInt(DataRows.indexOf(getMetaData(), columnName));
	}

	default long getLong(int index) {
		Data d = getData(index);
		if (d.isNIL()) {
			return 0;
		}
		if (d instanceof ln.base_data.num.IntData) {
			return ((ln.base_data.num.IntData<?>) d).longValue();
		}
		return Math.round(getDouble(index));
	}

	default boolean getBoolean(int index) {
		Data d = getData(index);
		if (d.isNIL()) {
			return false;
		}
		if (d instanceof Bool) {
			return ((Bool) d).booleanValue();
		}
		throw new IllegalStateException("column " + index + " holds no boolean: " + d);
	}

	/**
	 * @throws IllegalStateException if the value isn't a date
	 */
	@NotNull
	default ln.source.api.Date getDate(int index) {
		Data d = getData(index);
		if (d.isNIL()) {
			return ln.source.api.Date.EMPTY;
		}
		if (d instanceof DateTime) {
			d = ((DateTime) d).getDate();
		}
		if (d instanceof ln.base_data.time.point.Date) {
			ln.base_data.time.point.Date date = (ln.base_data.time.point.Date) d;
			return ln.source.api.Date.valueOf(date.getYear(), date.getMonth(), date.getDay());
		}
		throw new IllegalStateException("column " + index + " holds no date: " + d);
	}
}
