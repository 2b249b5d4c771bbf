package ln.imdb;

/**
 * Error objects of database exceptions that tell why a database could not be used.
 */
public enum DatabaseErrorType {
	/** The database of the requested model is not loaded. */
	DATABSE_NOT_LOADED
}
