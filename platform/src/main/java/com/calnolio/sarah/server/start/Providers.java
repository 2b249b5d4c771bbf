/*
 * Holds the servlet and data model generator creators by integer key, both filled by load from
 * ServiceLoader. load must run before any getter, since both maps are null until then. Every read
 * and the load synchronize on the class, so a lookup never sees a half-built map from a running
 * load.
 */
package com.calnolio.sarah.server.start;

import com.calnolio.sarah.server.communication.framework.datamodel.ImdbAccessDataModelGenerator;
import com.calnolio.sarah.server.communication.framework.internal.AccessCreator;
import com.calnolio.sarah.server.communication.framework.service.DataModelGeneratorProviderService;
import com.calnolio.sarah.server.communication.framework.service.ServletsProviderService;
import com.calnolio.sarah.server.communication.framework.servlet.ServerServlet;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The servlet and data model generator creators of the parts on the class path, by the key of
 * their shared interface; loaded once by the ServiceLoader.
 */
final class Providers {

	/**
	 * Null until load runs, and replaced by a new map on each load.
	 */
	private static Map<Integer, AccessCreator<ServerServlet>> servlets;
	private static Map<Integer, AccessCreator<ImdbAccessDataModelGenerator>> generators;

	private Providers() {
	}

	/** Loads the creators; a key served twice fails the start. */
	static synchronized void load() {
		servlets = new HashMap<>();
		for (ServletsProviderService service : ServiceLoader.load(ServletsProviderService.class, Providers.class.getClassLoader())) {
			putAll(servlets, service.getAccessCreators(), service);
		}
		generators = new HashMap<>();
		for (DataModelGeneratorProviderService service : ServiceLoader.load(DataModelGeneratorProviderService.class,
				Providers.class.getClassLoader())) {
			putAll(generators, service.getAccessCreators(), service);
		}
	}

	private static <T> void putAll(Map<Integer, AccessCreator<T>> target, Map<Integer, AccessCreator<T>> added, Object service) {
		for (Map.Entry<Integer, AccessCreator<T>> entry : added.entrySet()) {
			// put returns the creator already held under the key, so a non-null result means a
			// second service serves the same key. The IllegalStateException then ends load.
			if (target.put(entry.getKey(), entry.getValue()) != null) {
				throw new IllegalStateException("key " + entry.getKey() + " served twice (again by " + service.getClass().getName() + ")");
			}
		}
	}

	/**
	 * These counts are of distinct keys after load.
	 */
	static synchronized int getServletCount() {
		return servlets.size();
	}

	static synchronized int getGeneratorCount() {
		return generators.size();
	}

	@Nullable
	static synchronized AccessCreator<ServerServlet> getServlet(int servletKey) {
		return servlets.get(servletKey);
	}

	@NotNull
	static ImdbAccessDataModelGenerator createGenerator(int generatorKey) {
		AccessCreator<ImdbAccessDataModelGenerator> creator;
		// Only the lookup holds the class lock; creator.create() runs outside it.
		synchronized (Providers.class) {
			creator = generators.get(generatorKey);
		}
		// An unknown generator key throws here, while getServlet returns null for an unknown
		// servlet key.
		if (creator == null) {
			throw new IllegalArgumentException("no data model generator with the key " + generatorKey);
		}
		return creator.create();
	}
}
