package com.calnolio.lisa.jdbc;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A connection to an Oracle database. Oracle keeps unquoted identifiers in upper case, so
 * identifiers are quoted in upper case to find the tables and columns created without quotes.
 */
public class OracleJDBCConnection extends JDBCConnection {

	/** The start of the URLs of Oracle databases. */
	public static final String URL_PREFIX = "jdbc:oracle:";

	public OracleJDBCConnection(@NotNull JDBCDatabaseConfig config) {
		super(config);
	}

	@NotNull
	@Override
	public String getSQLString(@NotNull String name) {
		return super.getSQLString(name.toUpperCase(Locale.ROOT));
	}
}
