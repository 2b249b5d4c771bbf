package com.calnolio.lisa.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.NotificationEmitter;

import org.jetbrains.annotations.NotNull;

/**
 * Tells listeners when the heap runs full, so they can drop caches before the garbage collector
 * has to work hard: at 75% usage of a heap pool after a collection, and aggressively at 90%.
 */
public final class GarbageCollectionMonitor {

	/** Frees what it can spare when memory runs short. */
	public interface PreGCListener {

		/** @param aggressive true when memory is nearly exhausted: free everything that can be rebuilt */
		void prepareGC(boolean aggressive);
	}

	private static final double THRESHOLD = 0.75;
	private static final double AGGRESSIVE_THRESHOLD = 0.90;

	private static final List<PreGCListener> LISTENERS = new CopyOnWriteArrayList<>();
	private static boolean installed;

	private GarbageCollectionMonitor() {
	}

	public static void addPreGCListener(@NotNull PreGCListener listener) {
		install();
		LISTENERS.add(listener);
	}

	public static void removePreGCListener(@NotNull PreGCListener listener) {
		LISTENERS.remove(listener);
	}

	/** Tells every listener to free memory. */
	public static void firePrepareGC(boolean aggressive) {
		for (PreGCListener listener : LISTENERS) {
			listener.prepareGC(aggressive);
		}
	}

	private static synchronized void install() {
		if (installed) {
			return;
		}
		installed = true;
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			long max = pool.getUsage().getMax();
			if (pool.getType() == MemoryType.HEAP && pool.isCollectionUsageThresholdSupported() && max > 0) {
				pool.setCollectionUsageThreshold((long) (max * THRESHOLD));
			}
		}
		((NotificationEmitter) ManagementFactory.getMemoryMXBean()).addNotificationListener((notification, handback) -> {
			if (MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED.equals(notification.getType())) {
				MemoryNotificationInfo info = MemoryNotificationInfo.from(
						(javax.management.openmbean.CompositeData) notification.getUserData());
				long max = info.getUsage().getMax();
				firePrepareGC(max > 0 && info.getUsage().getUsed() >= max * AGGRESSIVE_THRESHOLD);
			}
		}, null, null);
	}
}
