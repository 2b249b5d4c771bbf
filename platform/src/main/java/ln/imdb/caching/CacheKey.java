package ln.imdb.caching;

import java.util.List;

/**
 * A key of a transient cache. Its identifier path names, for each of its dimensions in the same
 * order, the identifier the cached value belongs to.
 */
public interface CacheKey {

	/** Adds the identifiers of the key, one per dimension, in the order of the dimensions. */
	void fillCachePartIdentifierPath(List<CachePartIdentifier> path);

	@SuppressWarnings("rawtypes")
	List<CachePartDimension> getCachePartDimensions();

	/** A copy that later changes of this (mutable) key leave alone; the cache stores copies. */
	CacheKey cloneKey();
}
