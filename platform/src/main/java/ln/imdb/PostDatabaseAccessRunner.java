package ln.imdb;

/**
 * Runs once after a database access has been committed.
 */
@FunctionalInterface
public interface PostDatabaseAccessRunner {

	void run();
}
