package ln.application.cache;

import java.util.Collection;

/**
 * A cache content that is a collection; clearing the content empties the collection.
 */
public class CollectionBasedCacheContent<C extends Collection<?>> implements CacheContent
{
	private final C collection;

	public CollectionBasedCacheContent(C collection)
	{
		this.collection = collection;
	}

	public C getCollection()
	{
		return collection;
	}

	@Override
	public void clear()
	{
		// an unmodifiable collection (e.g. a singleton) stays as it is
		try
		{
			collection.clear();
		}
		catch (UnsupportedOperationException e)
		{
			// nothing to empty
		}
	}

	@Override
	public int size()
	{
		return collection.size();
	}
}
