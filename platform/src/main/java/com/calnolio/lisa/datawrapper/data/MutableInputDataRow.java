package com.calnolio.lisa.datawrapper.data;

import java.io.Serializable;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row whose values can be set; every value starts as NIL of its column's type.
 */
public class MutableInputDataRow implements InputDataRow, Serializable {

	private static final long serialVersionUID = 1L;

	private final DataRowMetaData metaData;
	private final Data[] values;

	public MutableInputDataRow(@NotNull DataRowMetaData metaData) {
		this.metaData = metaData;
		this.values = new Data[metaData.getColumnCount()];
		clear();
	}

	/** Sets every value back to NIL. */
	public void clear() {
		for (int i = 0; i < values.length; i++) {
			values[i] = metaData.getDataType(i).NIL();
		}
	}

	@NotNull
	@Override
	public DataRowMetaData getMetaData() {
		return metaData;
	}

	@NotNull
	@Override
	public Data getData(int index) {
		return values[index];
	}

	/** null sets NIL. */
	public void set(int index, @Nullable Data value) {
		values[index] = value == null ? metaData.getDataType(index).NIL() : value;
	}

	/**
	 * Sets a plain value (number, text, date ...), converted to the column's data type; null sets NIL.
	 *
	 * @throws IllegalArgumentException if the value can't be converted to the column's data type
	 */
	public void set(int index, @Nullable Object value) {
		set(index, metaData.getDataType(index).accept(value));
	}

	/**
	 * @throws IllegalArgumentException if there is no column of that name
	 */
	public void set(@NotNull String columnName, @Nullable Data value) {
		set(DataRows.indexOf(metaData, columnName), value);
	}

	/** Copies the values of the other row, which must have as many columns. */
	public void setAll(@NotNull InputDataRow other) {
		for (int i = 0; i < values.length; i++) {
			set(i, other.getData(i));
		}
	}

	@Override
	public String toString() {
		return java.util.Arrays.toString(values);
	}
}
