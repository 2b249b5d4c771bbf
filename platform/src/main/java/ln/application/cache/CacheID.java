package ln.application.cache;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a cache content, derived from the class that owns the cache.
 */
public final class CacheID implements Serializable
{
	private final String name;


	public CacheID(Class<?> ownerClass)
	{
		this.name = ownerClass.getName();
	}


	@Override
	public boolean equals(Object o)
	{
		return o instanceof CacheID && ((CacheID) o).name.equals(name);
	}


	@Override
	public int hashCode()
	{
		return Objects.hashCode(name);
	}


	@Override
	public String toString()
	{
		return name;
	}
}
