package ln.imdb.caching;

import ln.imdb.Revision;

/**
 * Computes the values of a transient cache; every entry is accounted with the same size.
 */
public abstract class FixedEntrySizeComputable<K extends CacheKey, V> {

	private final long entrySize;

	protected FixedEntrySizeComputable(long entrySize) {
		this.entrySize = entrySize;
	}

	/** The value for the key as of the revision. */
	public abstract V compute(K key, Revision revision);

	/** The size one entry is accounted with. */
	public long getEntrySize() {
		return entrySize;
	}
}
