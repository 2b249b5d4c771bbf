package ln.imdb.caching;

/**
 * One dimension of a cache key: the kind of identifier (T) that a key names at its place in
 * its identifier path.
 */
public interface CachePartDimension<T extends CachePartIdentifier> {
}
