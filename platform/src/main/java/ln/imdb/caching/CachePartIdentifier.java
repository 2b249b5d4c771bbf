package ln.imdb.caching;

/**
 * An object (e.g. a model element) by which cached values are grouped, so that the values
 * belonging to it can be cleared together.
 */
public interface CachePartIdentifier {
}
