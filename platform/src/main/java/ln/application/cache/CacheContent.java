package ln.application.cache;

/**
 * Something kept in the {@link ApplicationCache}.
 */
public interface CacheContent
{
	void clear();

	/** How many entries the content holds. */
	int size();
}
