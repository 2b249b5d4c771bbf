package ln.application;

import ln.application.cache.ApplicationCache;

/**
 * Process-wide services of the running application.
 */
public final class Application
{
	private static final ApplicationCache APPLICATION_CACHE = new ApplicationCache();


	private Application()
	{
	}


	public static ApplicationCache getApplicationCache()
	{
		return APPLICATION_CACHE;
	}
}
