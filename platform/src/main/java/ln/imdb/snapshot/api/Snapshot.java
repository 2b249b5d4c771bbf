package ln.imdb.snapshot.api;

/**
 * A stored state of a module database.
 */
public interface Snapshot {
}
