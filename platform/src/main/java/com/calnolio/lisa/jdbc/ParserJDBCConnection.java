package com.calnolio.lisa.jdbc;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Locale;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The connection an import parser reads another program's database with: opened for a
 * configuration, it runs queries and hands their rows to a handler; close it when done.
 * <p>
 * Also encodes connection credentials for the files they are kept in, so they are not stored as
 * plain text. Values without the encoding's marker (written by older versions) are read as they
 * are.
 */
public final class ParserJDBCConnection {

	private static final String MARKER = "b64:";

	@Nullable
	private JDBCConnection connection;

	/**
	 * Connects to the configured database; an open connection is closed first.
	 *
	 * @param logger where the step is logged, or null
	 * @throws ImportParseException if the driver is missing or the database can't be reached
	 */
	public void open(@Nullable ProcessLogger logger, @NotNull JDBCDatabaseConfig config) throws ImportParseException {
		close();
		if (logger != null) {
			logger.setDebugDetails(Text.safeValueOf(config.getUrl()));
		}
		JDBCConnection newConnection = config.createConnection();
		try {
			newConnection.open();
		} catch (SQLException e) {
			throw new ImportParseException(UIText.textDE("Die Verbindung zur Datenbank %1 konnte nicht geöffnet werden: %2")
					.param("%1", config.getUrl()).param("%2", e.getMessage()).build(), e);
		}
		connection = newConnection;
	}

	public boolean isOpen() {
		return connection != null;
	}

	/** Whether the open connection goes to an Oracle database (whose SQL differs in places). */
	public boolean isOracleDriver() {
		if (connection == null) {
			return false;
		}
		JDBCDatabaseConfig config = connection.getConfig();
		String url = config.getUrl();
		String driver = config.getDriverJavaClassName();
		return connection instanceof OracleJDBCConnection || (url != null && url.startsWith(OracleJDBCConnection.URL_PREFIX))
				|| (driver != null && driver.toLowerCase(Locale.ROOT).contains("oracle"));
	}

	/** As the other executeQuery, with the driver's fetch size. */
	public void executeQuery(@Nullable ProcessLogger logger, @NotNull String sql, @NotNull JDBCResultSetHandler handler,
			@NotNull Data<?> statusText) throws ImportParseException {
		executeQuery(logger, sql, handler, statusText, 0);
	}

	/**
	 * Runs the query and gives its rows to the handler until it asks to stop or the rows end.
	 *
	 * @param logger where the SQL, the status text and the rows read are logged, or null; the user
	 *        can stop the query through it
	 * @param fetchSize how many rows to fetch from the database at a time, a hint; 0 for the
	 *        driver's default
	 * @throws ImportParseException if the query or the handler fails, or the user stopped it
	 */
	public void executeQuery(@Nullable ProcessLogger logger, @NotNull String sql, @NotNull JDBCResultSetHandler handler,
			@NotNull Data<?> statusText, int fetchSize) throws ImportParseException {
		if (connection == null) {
			throw new ImportParseException(UIText.DE("Die Verbindung zur Datenbank ist nicht geöffnet."));
		}
		if (logger != null) {
			if (!statusText.isNIL()) {
				logger.logDebug(statusText);
			}
			logger.setDebugDetails(TextBlock.safeValueOf(sql));
		}
		try (JDBCResultSet resultSet = connection.executeQuery(null, sql)) {
			try {
				if (fetchSize > 0) {
					resultSet.getStatement().setFetchSize(fetchSize);
				}
				int rowCount = 0;
				while (resultSet.next()) {
					if (logger != null) {
						logger.checkUserAborted();
						logger.updateDataRowCount(++rowCount);
					}
					if (handler.handleRow(resultSet)) {
						break;
					}
				}
			} finally {
				resultSet.getStatement().close();
			}
		} catch (SQLException e) {
			throw new ImportParseException(UIText.textDE("Die Abfrage ist fehlgeschlagen: %1").param("%1", e.getMessage()).build(), e);
		} catch (UserAbortedException e) {
			throw new ImportParseException(e);
		}
	}

	/** Closes the connection, if open. */
	public void close() throws ImportParseException {
		JDBCConnection open = connection;
		connection = null;
		if (open != null) {
			// A failure while closing is logged by the connection; it counts as closed.
			open.close();
		}
	}

	/** null stays null. */
	@Nullable
	public static String encode(@Nullable String value) {
		if (value == null) {
			return null;
		}
		return MARKER + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reverses encode; null stays null.
	 *
	 * @throws IllegalArgumentException if a marked value is not validly encoded
	 */
	@Nullable
	public static String decode(@Nullable String value) {
		if (value == null || !value.startsWith(MARKER)) {
			return value;
		}
		return new String(Base64.getDecoder().decode(value.substring(MARKER.length())), StandardCharsets.UTF_8);
	}
}
