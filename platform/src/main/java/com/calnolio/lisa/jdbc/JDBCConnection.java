package com.calnolio.lisa.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A connection to a database over JDBC, made from a database configuration; it is opened
 * explicitly and closed by the user. Identifiers are quoted as the database wants them
 * (see getSQLString).
 */
public class JDBCConnection implements AutoCloseable {

	private final JDBCDatabaseConfig config;
	@Nullable
	private Connection connection;
	/** The database's quote for identifiers, read when connecting; "" where it has none. */
	private String identifierQuote = "";

	public JDBCConnection(@NotNull JDBCDatabaseConfig config) {
		this.config = Objects.requireNonNull(config);
	}

	@NotNull
	public JDBCDatabaseConfig getConfig() {
		return config;
	}

	/**
	 * Loads the driver and connects.
	 *
	 * @throws SQLException if the driver is not found or the database can't be reached
	 */
	public void open() throws SQLException {
		if (connection != null) {
			return;
		}
		String driver = config.getDriverJavaClassName();
		if (driver != null && !driver.isEmpty()) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new SQLException("JDBC driver not found: " + driver, e);
			}
		}
		connection = DriverManager.getConnection(config.getUrl(), config.getUserName(), config.getPassword());
		String catalog = config.getCatalogName();
		if (catalog != null && !catalog.isEmpty()) {
			connection.setCatalog(catalog);
		}
		String quote = connection.getMetaData().getIdentifierQuoteString();
		identifierQuote = quote == null || quote.isBlank() ? "" : quote;
	}

	public boolean isOpen() {
		return connection != null;
	}

	@NotNull
	protected Connection connection() throws SQLException {
		if (connection == null) {
			throw new SQLException("connection to " + config.getUrl() + " is not open");
		}
		return connection;
	}

	/** Closes the connection; a failure while closing is logged, the connection counts as closed. */
	@Override
	public void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				ln.base_log.Logger.warning(e);
			} finally {
				connection = null;
			}
		}
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		connection().setAutoCommit(autoCommit);
	}

	public void commit() throws SQLException {
		connection().commit();
	}

	@NotNull
	public DatabaseMetaData getMetaData() throws SQLException {
		return connection().getMetaData();
	}

	/** A statement for SQL written in full (e.g. a query the user typed in); the caller closes it. */
	@NotNull
	public java.sql.Statement createStatement() throws SQLException {
		return connection().createStatement();
	}

	/** A statement for the SQL, whose "?" are set before it is run; the caller closes it. */
	@NotNull
	public JDBCPreparedStatement prepareStatement(@NotNull String sql) throws SQLException {
		return new JDBCPreparedStatement(connection().prepareStatement(sql));
	}

	/**
	 * Runs a query; the parameters (null for none) are set for the "?" of the SQL in order. The
	 * caller closes the result and its statement.
	 */
	@NotNull
	public JDBCResultSet executeQuery(@Nullable List<?> parameters, @NotNull String sql) throws SQLException {
		PreparedStatement statement = connection().prepareStatement(sql);
		try {
			bind(statement, parameters);
			ResultSet resultSet = statement.executeQuery();
			return new JDBCResultSet(resultSet);
		} catch (SQLException | RuntimeException e) {
			statement.close();
			throw e;
		}
	}

	/** Runs a data or schema change; the parameters (null for none) are set for the "?" of the SQL. */
	public int executeUpdate(@Nullable List<?> parameters, @NotNull String sql) throws SQLException {
		try (PreparedStatement statement = connection().prepareStatement(sql)) {
			bind(statement, parameters);
			return statement.executeUpdate();
		}
	}

	private static void bind(PreparedStatement statement, @Nullable List<?> parameters) throws SQLException {
		if (parameters != null) {
			for (int i = 0; i < parameters.size(); i++) {
				statement.setObject(i + 1, parameters.get(i));
			}
		}
	}

	/**
	 * The name as an SQL identifier: quoted with the database's quote string, where it has one.
	 */
	@NotNull
	public String getSQLString(@NotNull String name) {
		String quote = identifierQuote;
		if (quote.isEmpty()) {
			return name;
		}
		return quote + name.replace(quote, quote + quote) + quote;
	}

	/**
	 * The database's name of the JDBC type (see java.sql.Types), e.g. "VARCHAR".
	 *
	 * @throws IllegalArgumentException if the database does not support the type
	 */
	@NotNull
	public String toLocalTypeName(int sqlType) throws SQLException {
		try (ResultSet types = getMetaData().getTypeInfo()) {
			while (types.next()) {
				if (types.getInt("DATA_TYPE") == sqlType) {
					return types.getString("TYPE_NAME");
				}
			}
		}
		throw new IllegalArgumentException("JDBC type " + sqlType + " is not supported by " + config.getUrl());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + config.getUrl() + "]";
	}
}
