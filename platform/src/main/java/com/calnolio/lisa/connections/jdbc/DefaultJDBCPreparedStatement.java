/*
 * Wraps a driver prepared statement so that callers count parameters from 0; the other calls are
 * passed straight to the driver.
 */
package com.calnolio.lisa.connections.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A JDBC prepared statement with parameters counted from 0.
 */
final class DefaultJDBCPreparedStatement implements JDBCPreparedStatement {

	private final PreparedStatement statement;

	DefaultJDBCPreparedStatement(@NotNull PreparedStatement statement) {
		this.statement = statement;
	}

	@Override
	public void setData(int index, @Nullable Data value) throws SQLException {
		// JDBC counts from 1, so index 0 binds JDBC parameter 1; JDBCData.bind picks the setter
		// from the value's class.
		JDBCData.bind(statement, index + 1, value);
	}

	@Override
	public boolean execute() throws SQLException {
		return statement.execute();
	}

	@Override
	public int executeUpdate() throws SQLException {
		return statement.executeUpdate();
	}

	/** The rows stay readable until the result set or this statement is closed. */
	@NotNull
	@Override
	public JDBCResultSet executeQuery() throws SQLException {
		// No owned statement is passed, so closing the result set leaves this statement open; it
		// can then be bound and run again.
		return new DefaultJDBCResultSet(statement.executeQuery(), null);
	}

	@Override
	public void addToBatch() throws SQLException {
		statement.addBatch();
	}

	@NotNull
	@Override
	public int[] executeBatch() throws SQLException {
		return statement.executeBatch();
	}

	@Override
	public void close() throws SQLException {
		statement.close();
	}
}
