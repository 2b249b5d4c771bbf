package com.calnolio.lisa.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A prepared statement of a JDBCConnection; parameters are numbered from 1.
 */
public class JDBCPreparedStatement implements AutoCloseable {

	private final PreparedStatement statement;

	JDBCPreparedStatement(@NotNull PreparedStatement statement) {
		this.statement = Objects.requireNonNull(statement);
	}

	public void setString(int index, @Nullable String value) throws SQLException {
		statement.setString(index, value);
	}

	public void setInt(int index, int value) throws SQLException {
		statement.setInt(index, value);
	}

	public void setDouble(int index, double value) throws SQLException {
		statement.setDouble(index, value);
	}

	public void setBoolean(int index, boolean value) throws SQLException {
		statement.setBoolean(index, value);
	}

	/** Runs the statement with the parameters set; the number of rows changed. */
	public int executeUpdate() throws SQLException {
		return statement.executeUpdate();
	}

	/** Keeps the parameters set as one entry of the batch. */
	public void addBatch() throws SQLException {
		statement.addBatch();
	}

	/** Runs the batch; the numbers of rows changed per entry. */
	@NotNull
	public int[] executeBatch() throws SQLException {
		return statement.executeBatch();
	}

	@Override
	public void close() throws SQLException {
		statement.close();
	}
}
