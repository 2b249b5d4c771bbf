package com.calnolio.lisa.connections.jdbc;

import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.util.interrupt.UserAbortedException;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rows read one after the other: next() moves to the next row, fillDataRow copies its values.
 */
public interface JDBCResultSet {

	/** Whether there is a further row; moves to it. */
	boolean next() throws SQLException, UserAbortedException;

	@NotNull
	DataRowMetaData getDataRowMetaData();

	/** Copies the current row's values into the row, which has getDataRowMetaData()'s columns. */
	void fillDataRow(@NotNull MutableInputDataRow row) throws SQLException;

	/** The current row's value in the column as text; null where it is empty. */
	@Nullable
	default String getString(@NotNull String columnName) throws SQLException {
		ln.base_data.Data<?> value = currentValue(columnName);
		if (value == null || value.isNIL()) {
			return null;
		}
		return value instanceof ln.base_data.text.TextData ? ((ln.base_data.text.TextData<?>) value).getValue()
				: ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(value);
	}

	/** The current row's number in the column; 0 where it is empty (as JDBC reads it). */
	default double getDouble(@NotNull String columnName) throws SQLException {
		ln.base_data.Data<?> value = currentValue(columnName);
		if (value == null || value.isNIL()) {
			return 0;
		}
		if (!(value instanceof ln.base_data.num.NumericData)) {
			throw new SQLException("Column " + columnName + " holds no number: " + value);
		}
		return ((ln.base_data.num.NumericData<?>) value).doubleValue();
	}

	/** The current row's date in the column; Date.NIL where it is empty. */
	@NotNull
	default ln.base_data.time.point.Date getDay(@NotNull String columnName) throws SQLException {
		ln.base_data.Data<?> value = currentValue(columnName);
		if (value == null || value.isNIL()) {
			return ln.base_data.time.point.Date.NIL;
		}
		if (value instanceof ln.base_data.time.point.Date) {
			return (ln.base_data.time.point.Date) value;
		}
		if (value instanceof ln.base_data.time.point.DateTime) {
			return ((ln.base_data.time.point.DateTime) value).getDate();
		}
		throw new SQLException("Column " + columnName + " holds no date: " + value);
	}

	/** The current row's value in the column, read through fillDataRow. */
	@Nullable
	private ln.base_data.Data<?> currentValue(@NotNull String columnName) throws SQLException {
		DataRowMetaData metaData = getDataRowMetaData();
		int index = metaData.getColumnIndex(columnName);
		for (int i = 0; index < 0 && i < metaData.getColumnCount(); i++) {
			// SQL names are not case sensitive
			if (metaData.getColumnName(i).equalsIgnoreCase(columnName)) {
				index = i;
			}
		}
		if (index < 0) {
			throw new SQLException("No column " + columnName);
		}
		MutableInputDataRow row = new MutableInputDataRow(metaData);
		fillDataRow(row);
		return row.getData(index);
	}

	/** Releases what the rows are read from; rows held in memory have nothing to release. */
	default void close() throws SQLException {
	}
}
