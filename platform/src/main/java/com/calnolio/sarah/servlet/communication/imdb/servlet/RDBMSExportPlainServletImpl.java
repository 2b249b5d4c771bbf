package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.lisa.jdbc.JDBCConnection;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.sarah.server.communication.framework.servlet.AbstractPlainServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.plain.RDBMSExportPlainServlet;

import java.sql.SQLException;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tries the database of an RDBMS export the way the export connects (driver, URL, credentials) and
 * closes the connection again.
 */
public class RDBMSExportPlainServletImpl extends AbstractPlainServlet implements RDBMSExportPlainServlet {

	/** True once the database accepted the connection; a missing driver or a refused connection comes back with its reason. */
	@Override
	public boolean executeIsConnectionPresent(@NotNull String driver, @NotNull String url, @Nullable String user, @Nullable String password)
			throws ServerAccessException {
		JDBCDatabaseConfig config = new JDBCDatabaseConfig(driver, url, user, password);
		try {
			config.validate();
		} catch (ValidationException e) {
			throw new ServerAccessException(e.getMessageData());
		}
		try (JDBCConnection connection = config.createConnection()) {
			connection.open();
			return connection.isOpen();
		} catch (SQLException e) {
			// only the message travels: the client lacks the driver's exception classes
			throw new ServerAccessException((Data) Text.safeValueOf(e.getMessage() != null ? e.getMessage() : e.toString()));
		}
	}
}
