package ln.application.cache;

import ln.application.Application;

/**
 * A class whose cache content lives in the application cache under {@link #getCacheID()}.
 */
public interface CacheOwner<C extends CacheContent>
{
	CacheID getCacheID();


	/** The registered content, or null while none is registered. */
	@SuppressWarnings("unchecked")
	default C getCacheContent()
	{
		return (C) Application.getApplicationCache().getCacheContent(getCacheID());
	}
}
