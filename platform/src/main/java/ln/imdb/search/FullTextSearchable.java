package ln.imdb.search;

/**
 * An object whose text is kept in the full text index; a write transaction is told when it
 * changed.
 */
public interface FullTextSearchable {
}
