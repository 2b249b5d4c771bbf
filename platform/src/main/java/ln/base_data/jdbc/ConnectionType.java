package ln.base_data.jdbc;

/**
 * What a database connection is used for.
 */
public enum ConnectionType {
	/** Data is read from the database into the program. */
	IMPORT,
	/** Data is written from the program into the database. */
	EXPORT
}
