package com.calnolio.lisa.connections.jdbc;

import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;

import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A connection to a database. The create...Statement methods build parameterised statements
 * for a table given by its plain name; their parameters follow the column lists in order
 * (set columns before key columns), counted from 0.
 */
public interface JDBCConnection {

	@NotNull
	JDBCDatabaseConfig getDatabaseConfig();

	void open() throws SQLException;

	/** Does nothing if not open. The connection is given up even where closing it fails. */
	void close();

	/** The quoted table name qualified with the configured catalog and schema. */
	@NotNull
	String enhanceTableName(@NotNull String quotedTableName);

	/**
	 * Whether the database takes joins written as "a INNER JOIN b ON ..." (SQL-92); where this
	 * can't be found out, false (joins are then written in the WHERE clause).
	 */
	boolean supportsInnerJoin();

	/** The operator, with blanks around it, that compares two strings for equality. */
	@NotNull
	String getStringEqualityOperator();

	@NotNull
	JDBCResultSet executeQuery(@NotNull ProcessLogger logger, @NotNull QueryContext query) throws SQLException, UserAbortedException;

	@NotNull
	JDBCPreparedStatement prepareStatement(@NotNull ProcessLogger logger, @NotNull String sql) throws SQLException, UserAbortedException;

	/** SELECT resultColumns FROM table WHERE each key column equals its parameter. */
	@NotNull
	JDBCPreparedStatement createQueryStatement(@NotNull ProcessLogger logger, @NotNull String table, @NotNull List<String> resultColumns,
			@NotNull List<String> keyColumns) throws SQLException, UserAbortedException;

	@NotNull
	JDBCPreparedStatement createInsertStatement(@NotNull ProcessLogger logger, @NotNull String table, @NotNull List<String> columns)
			throws SQLException, UserAbortedException;

	@NotNull
	JDBCPreparedStatement createUpdateStatement(@NotNull ProcessLogger logger, @NotNull String table, @NotNull List<String> setColumns,
			@NotNull List<String> keyColumns) throws SQLException, UserAbortedException;

	/** DELETE FROM table WHERE each key column equals its parameter (all rows with no key columns). */
	@NotNull
	JDBCPreparedStatement createDeleteStatement(@NotNull ProcessLogger logger, @NotNull String table, @NotNull List<String> keyColumns)
			throws SQLException, UserAbortedException;
}
