package ln.base_data.jdbc;

import org.jetbrains.annotations.NotNull;

/**
 * The kinds of databases a JDBC connection can be made to, each with its driver class. A
 * connection to a connection node is made through the node, whose object ID the URL names (see
 * {@link ln.base_data.jdbc.urlhandler.ConnectionNodeURLHandler}).
 */
public enum JDBCDatabase {

	/** A connection configured in a connection node of the model. */
	CONNECTION_NODE("ln.base_data.jdbc.ConnectionNode"),

	POSTGRESQL("org.postgresql.Driver"),

	MYSQL("com.mysql.cj.jdbc.Driver"),

	MSSQL("com.microsoft.sqlserver.jdbc.SQLServerDriver"),

	ORACLE("oracle.jdbc.OracleDriver");

	@NotNull
	private final String driverString;

	JDBCDatabase(@NotNull String driverString) {
		this.driverString = driverString;
	}

	/** The name of the driver class. */
	@NotNull
	public String getDriverString() {
		return driverString;
	}

	/** The database with the driver class, or null. */
	public static JDBCDatabase forDriverString(String driverString) {
		for (JDBCDatabase database : values()) {
			if (database.driverString.equals(driverString)) {
				return database;
			}
		}
		return null;
	}
}
