/*
 * Gives each caller a new DefaultJDBCConnection for the configuration; it connects only when
 * open() is called.
 */
package com.calnolio.lisa.connections.jdbc;

import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;

import org.jetbrains.annotations.NotNull;

/**
 * Creates connections; they connect on open().
 */
public final class JDBCConnectionFactory {

	private JDBCConnectionFactory() {
	}

	@NotNull
	public static JDBCConnection createConnection(@NotNull JDBCDatabaseConfig config) {
		return new DefaultJDBCConnection(config);
	}
}
