package ln.application.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache content that is a map.
 */
public class MapBasedCacheContent<K, V> implements CacheContent
{
	public enum Type
	{
		/** a plain map, for use from one thread */
		DEFAULT,
		/** a map safe for use from several threads */
		CONCURRENT
	}

	private final Map<K, V> map;


	public MapBasedCacheContent(Type type)
	{
		this.map = type == Type.CONCURRENT ? new ConcurrentHashMap<>() : new HashMap<>();
	}


	public V get(K key)
	{
		return map.get(key);
	}


	public void put(K key, V value)
	{
		map.put(key, value);
	}


	public V remove(K key)
	{
		return map.remove(key);
	}


	@Override
	public void clear()
	{
		map.clear();
	}


	@Override
	public int size()
	{
		return map.size();
	}
}
