package com.calnolio.lisa.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The rows of a query of a JDBCConnection; columns are numbered from 0. Closing it leaves its
 * statement open (see getStatement).
 */
public class JDBCResultSet implements AutoCloseable {

	private final ResultSet resultSet;

	JDBCResultSet(@NotNull ResultSet resultSet) {
		this.resultSet = Objects.requireNonNull(resultSet);
	}

	/** Moves to the next row; false after the last one. */
	public boolean next() throws SQLException {
		return resultSet.next();
	}

	/** The value of the column (numbered from 0) in the current row as text; null for SQL NULL. */
	@Nullable
	public String getString(int column) throws SQLException {
		return resultSet.getString(column + 1);
	}

	/** The value of the named column in the current row as text; null for SQL NULL. */
	@Nullable
	public String getString(@NotNull String columnName) throws SQLException {
		return resultSet.getString(columnName);
	}

	/** The value of the named column in the current row as a number; 0 for SQL NULL. */
	public double getDouble(@NotNull String columnName) throws SQLException {
		return resultSet.getDouble(columnName);
	}

	/** The value of the named column in the current row as a day; Date.NIL for SQL NULL. */
	@NotNull
	public Date getDay(@NotNull String columnName) throws SQLException {
		java.sql.Date date = resultSet.getDate(columnName);
		return date == null ? Date.NIL : Date.valueOf(date.toLocalDate());
	}

	/** The statement the rows came from. */
	@NotNull
	public Statement getStatement() throws SQLException {
		return resultSet.getStatement();
	}

	@Override
	public void close() throws SQLException {
		resultSet.close();
	}
}
