package ln.application.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds cache contents by their {@link CacheID}; safe for use from several threads.
 */
public final class ApplicationCache
{
	private final ConcurrentMap<CacheID, CacheContent> contents = new ConcurrentHashMap<>();


	public void addCacheContent(CacheID id, CacheContent content)
	{
		contents.put(id, content);
	}


	public CacheContent getCacheContent(CacheID id)
	{
		return contents.get(id);
	}


	public CacheContent removeCacheContent(CacheID id)
	{
		return contents.remove(id);
	}


	/** Empties every content, e.g. when cached derived data became stale. */
	public void clearAll()
	{
		contents.values().forEach(CacheContent::clear);
	}
}
