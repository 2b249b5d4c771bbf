package com.calnolio.lisa.connections.jdbc;

import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.util.interrupt.UserAbortedException;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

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

	/** Releases what the rows are read from; rows held in memory have nothing to release. */
	default void close() throws SQLException {
	}
}
