package com.calnolio.sarah.server.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import ln.imdb.ModuleIMDB;
import ln.imdb.caching.CacheKey;
import ln.imdb.caching.FixedEntrySizeComputable;
import ln.imdb.caching.TransientCache;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the transient caches of the databases and keeps them per database.
 */
public final class TransientCacheManager {

	private static final Map<ModuleIMDB, List<TransientCache<?, ?>>> CACHES = new WeakHashMap<>();

	private TransientCacheManager() {
	}

	@NotNull
	public static <K extends CacheKey, V> TransientCache<K, V> createCache(@NotNull String name,
			@NotNull FixedEntrySizeComputable<K, V> computable, @NotNull ModuleIMDB imdb) {
		return createCache(name, computable, imdb, false);
	}

	/**
	 * @param writeThrough whether a clearing carries the still valid values over to its revision
	 *                     right away
	 */
	@NotNull
	public static <K extends CacheKey, V> TransientCache<K, V> createCache(@NotNull String name,
			@NotNull FixedEntrySizeComputable<K, V> computable, @NotNull ModuleIMDB imdb, boolean writeThrough) {
		TransientCache<K, V> cache = new TransientCache<>(name, computable, writeThrough);
		synchronized (CACHES) {
			CACHES.computeIfAbsent(imdb, db -> new ArrayList<>()).add(cache);
		}
		return cache;
	}

	/** The caches created for the database, in the order they were created. */
	@NotNull
	public static List<TransientCache<?, ?>> getCaches(@NotNull ModuleIMDB imdb) {
		synchronized (CACHES) {
			List<TransientCache<?, ?>> caches = CACHES.get(imdb);
			return caches == null ? Collections.emptyList() : new ArrayList<>(caches);
		}
	}
}
