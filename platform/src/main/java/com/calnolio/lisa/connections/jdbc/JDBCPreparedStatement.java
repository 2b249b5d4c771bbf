package com.calnolio.lisa.connections.jdbc;

import com.calnolio.lisa.util.interrupt.UserAbortedException;

import java.sql.SQLException;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A prepared SQL statement. Parameters are counted from 0; NIL or null binds SQL NULL.
 */
public interface JDBCPreparedStatement {

	void setData(int index, @Nullable Data value) throws SQLException;

	boolean execute() throws SQLException;

	int executeUpdate() throws SQLException;

	@NotNull
	JDBCResultSet executeQuery() throws SQLException, UserAbortedException;

	/** Keeps the current parameters as one entry of the next batch. */
	void addToBatch() throws SQLException;

	@NotNull
	int[] executeBatch() throws SQLException;

	void close() throws SQLException;
}
