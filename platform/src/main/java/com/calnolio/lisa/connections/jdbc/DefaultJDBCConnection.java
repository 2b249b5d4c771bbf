/*
 * Opens a JDBC connection through DriverManager from a database configuration and builds SQL on
 * it. The create...Statement methods quote each column, qualify the table with the configured
 * catalog and schema, and pass the text to prepareStatement, which logs it and wraps the driver's
 * prepared statement. open() must come first: until then, and after close(), requireOpen throws an
 * SQLException.
 */
package com.calnolio.lisa.connections.jdbc;

import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A connection through java.sql.DriverManager, using the configured driver class.
 */
final class DefaultJDBCConnection implements JDBCConnection {

	private final JDBCDatabaseConfig config;
	/**
	 * Null while not open; open() sets it, close() clears it, and requireOpen() checks it before
	 * every query or statement.
	 */
	private Connection connection;

	DefaultJDBCConnection(@NotNull JDBCDatabaseConfig config) {
		this.config = config;
	}

	@NotNull
	@Override
	public JDBCDatabaseConfig getDatabaseConfig() {
		return config;
	}

	@Override
	public void open() throws SQLException {
		// A second open() keeps the existing connection instead of opening another.
		if (connection != null) {
			return;
		}
		String driver = config.getDriverJavaClassName();
		// Loading the named class lets an older driver register itself with DriverManager; with no
		// name set, this step is skipped and DriverManager must already know a driver for the URL.
		if (driver != null && !driver.isEmpty()) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new SQLException("JDBC driver not found: " + driver, e);
			}
		}
		if (config.getUrl() == null) {
			throw new SQLException("no JDBC URL configured");
		}
		connection = DriverManager.getConnection(config.getUrl(), config.getUserName(), config.getPassword());
	}

	@Override
	public void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				// Nothing more can be done with a connection that fails to close; it is dropped.
			} finally {
				// Cleared in finally so that, even when closing fails, the object counts as closed
				// and a later open() connects afresh.
				connection = null;
			}
		}
	}

	@NotNull
	@Override
	public boolean supportsInnerJoin() {
		try {
			// Takes the driver's ANSI-92 entry-level report as the answer; when not open or when
			// the metadata call fails, the SQLException becomes false.
			return requireOpen().getMetaData().supportsANSI92EntryLevelSQL();
		} catch (SQLException e) {
			return false;
		}
	}

	private Connection requireOpen() throws SQLException {
		if (connection == null) {
			throw new SQLException("connection is not open");
		}
		return connection;
	}

	@NotNull
	@Override
	public String enhanceTableName(@NotNull String quotedTableName) {
		// Each non-empty part adds a quoted prefix: catalog c, schema s and quotedTableName "t"
		// give "c"."s"."t"; with both unset the name comes back unchanged.
		StringBuilder sb = new StringBuilder();
		if (config.getCatalogName() != null && !config.getCatalogName().isEmpty()) {
			sb.append(JDBCConstants.quoteIdentifier(config.getCatalogName())).append('.');
		}
		if (config.getSchemaName() != null && !config.getSchemaName().isEmpty()) {
			sb.append(JDBCConstants.quoteIdentifier(config.getSchemaName())).append('.');
		}
		return sb.append(quotedTableName).toString();
	}

	@NotNull
	@Override
	public String getStringEqualityOperator() {
		return " = ";
	}

	@NotNull
	@Override
	public JDBCResultSet executeQuery(@NotNull ProcessLogger logger, @NotNull QueryContext query) throws SQLException, UserAbortedException {
		logger.logProcess(Text.safeValueOf(query.getStatement()));
		Statement statement = requireOpen().createStatement();
		try {
			// On success the result set owns the statement and closes it with itself; on failure
			// it is closed here, since nothing else holds it.
			return new DefaultJDBCResultSet(statement.executeQuery(query.getStatement()), statement);
		} catch (SQLException | RuntimeException e) {
			statement.close();
			throw e;
		}
	}

	@NotNull
	@Override
	public JDBCPreparedStatement prepareStatement(@NotNull ProcessLogger logger, @NotNull String sql) throws SQLException, UserAbortedException {
		logger.logProcess(Text.safeValueOf(sql));
		return new DefaultJDBCPreparedStatement(requireOpen().prepareStatement(sql));
	}

	@NotNull
	private String table(@NotNull String table) {
		// The plain name is quoted first and then qualified, so callers pass an unquoted table
		// name.
		return enhanceTableName(JDBCConstants.quoteIdentifier(table));
	}

	@NotNull
	private static String columnList(@NotNull List<String> columns) {
		List<String> quoted = new ArrayList<>();
		for (String c : columns) {
			quoted.add(JDBCConstants.quoteIdentifier(c));
		}
		return String.join(", ", quoted);
	}

	@NotNull
	private String where(@NotNull List<String> keyColumns) {
		// With no key columns there is no WHERE clause, so the SELECT, UPDATE or DELETE built from
		// it covers every row.
		if (keyColumns.isEmpty()) {
			return "";
		}
		List<String> conditions = new ArrayList<>();
		for (String c : keyColumns) {
			conditions.add(JDBCConstants.quoteIdentifier(c) + " = ?");
		}
		return " WHERE " + String.join(" AND ", conditions);
	}

	@NotNull
	@Override
	public JDBCPreparedStatement createQueryStatement(@NotNull ProcessLogger logger, @NotNull String table, @NotNull List<String> resultColumns,
			@NotNull List<String> keyColumns) throws SQLException, UserAbortedException {
		return prepareStatement(logger, "SELECT " + columnList(resultColumns) + " FROM " + table(table) + where(keyColumns));
	}

	@NotNull
	@Override
	public JDBCPreparedStatement createInsertStatement(@NotNull ProcessLogger logger, @NotNull String table, @NotNull List<String> columns)
			throws SQLException, UserAbortedException {
		// One marker per column, so three columns give "?, ?, ?".
		String marks = String.join(", ", java.util.Collections.nCopies(columns.size(), "?"));
		return prepareStatement(logger, "INSERT INTO " + table(table) + " (" + columnList(columns) + ") VALUES (" + marks + ")");
	}

	@NotNull
	@Override
	public JDBCPreparedStatement createUpdateStatement(@NotNull ProcessLogger logger, @NotNull String table, @NotNull List<String> setColumns,
			@NotNull List<String> keyColumns) throws SQLException, UserAbortedException {
		List<String> sets = new ArrayList<>();
		for (String c : setColumns) {
			sets.add(JDBCConstants.quoteIdentifier(c) + " = ?");
		}
		// The set values take the first parameters and the keys follow: set [a, b] and key [id]
		// give SET "a" = ?, "b" = ? WHERE "id" = ?, with id as parameter 2.
		return prepareStatement(logger, "UPDATE " + table(table) + " SET " + String.join(", ", sets) + where(keyColumns));
	}

	@NotNull
	@Override
	public JDBCPreparedStatement createDeleteStatement(@NotNull ProcessLogger logger, @NotNull String table, @NotNull List<String> keyColumns)
			throws SQLException, UserAbortedException {
		return prepareStatement(logger, "DELETE FROM " + table(table) + where(keyColumns));
	}
}
