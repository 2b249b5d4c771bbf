/*
 * Wraps a JDBC result set as data rows. The constructor maps each column's JDBC type once to a
 * data type and builds the row metadata from it. fillDataRow then reads the current row through
 * JDBCData with those types. Closing the result set also closes the statement it was given, if
 * any.
 */
package com.calnolio.lisa.connections.jdbc;

import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import ln.base_data.DataType;
import ln.base_data.other.UserDefinedDataType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rows of a JDBC result set; closing it also closes the statement it came from, if owned.
 */
final class DefaultJDBCResultSet implements JDBCResultSet {

	private final ResultSet resultSet;
	@Nullable
	private final Statement ownedStatement;
	/**
	 * types[i] and metaData column i both describe JDBC column i+1; both hold one entry per result
	 * column.
	 */
	private final DataType<?>[] types;
	private final DataRowMetaData metaData;

	DefaultJDBCResultSet(@NotNull ResultSet resultSet, @Nullable Statement ownedStatement) throws SQLException {
		this.resultSet = resultSet;
		this.ownedStatement = ownedStatement;
		ResultSetMetaData md = resultSet.getMetaData();
		this.types = new DataType<?>[md.getColumnCount()];
		this.metaData = new DataRowMetaData();
		for (int i = 0; i < types.length; i++) {
			types[i] = JDBCData.dataType(md.getColumnType(i + 1));
			// The label is used, so a column renamed in the query with AS keeps that name.
			metaData.addDataColumn(new DataColumn(md.getColumnLabel(i + 1), UserDefinedDataType.valueOf(types[i])));
		}
	}

	@Override
	public boolean next() throws SQLException {
		return resultSet.next();
	}

	@NotNull
	@Override
	public DataRowMetaData getDataRowMetaData() {
		return metaData;
	}

	@Override
	public void fillDataRow(@NotNull MutableInputDataRow row) throws SQLException {
		for (int i = 0; i < types.length; i++) {
			// Writes row position i from JDBC column i+1, so the row needs at least as many
			// columns as getDataRowMetaData().
			row.set(i, JDBCData.read(resultSet, i + 1, types[i]));
		}
	}

	@Override
	public void close() throws SQLException {
		try {
			resultSet.close();
		} finally {
			// In finally, so the owned statement is closed even when closing the result set
			// throws.
			if (ownedStatement != null) {
				ownedStatement.close();
			}
		}
	}
}
