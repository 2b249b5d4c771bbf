package ln.imdb.snapshot.api;

/**
 * Marks a persistent object that belongs to the object graph of a database.
 */
public interface DefaultObjectGraphMember {
}
