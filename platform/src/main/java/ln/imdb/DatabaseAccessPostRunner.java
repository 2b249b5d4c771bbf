package ln.imdb;

/**
 * A scheduled post database access runner whose work needs a database access of its own: the executor runs it
 * in the access it creates, on the database it was scheduled on.
 */
public interface DatabaseAccessPostRunner extends PostDatabaseAccessRunner {

	/** A new access whose execution does this runner's work. */
	DatabaseAccess createDatabaseAccess();
}
