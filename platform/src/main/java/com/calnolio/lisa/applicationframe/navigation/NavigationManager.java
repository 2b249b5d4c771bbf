package com.calnolio.lisa.applicationframe.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The navigation history of an application window: the points navigated to, in order, with a
 * position for going back and forward. A section whose shown point changed in place (e.g. another
 * dimension chosen) updates the current entry instead of adding one.
 */
public final class NavigationManager {

	private static final Map<Object, NavigationManager> MANAGERS = new WeakHashMap<>();

	private final List<NavigationPoint> history = new ArrayList<>();
	private int position = -1;

	/** The manager of the owner (e.g. a UI container); created on first use. */
	@NotNull
	public static synchronized NavigationManager of(@NotNull Object owner) {
		return MANAGERS.computeIfAbsent(owner, o -> new NavigationManager());
	}

	/** A point was navigated to: it becomes the current entry; the entries after the old current one are dropped. */
	public synchronized void addNavigationPoint(@Nullable NavigationPoint point) {
		if (point == null) {
			return;
		}
		while (history.size() > position + 1) {
			history.remove(history.size() - 1);
		}
		history.add(point);
		position = history.size() - 1;
	}

	/** The point shown changed in place: it replaces the current entry (or is added if there is none). */
	public synchronized void updateNavigationPoint(@Nullable NavigationPoint point) {
		if (point == null) {
			return;
		}
		if (position < 0) {
			addNavigationPoint(point);
		} else {
			history.set(position, point);
		}
	}

	@Nullable
	public synchronized NavigationPoint getCurrentNavigationPoint() {
		return position < 0 ? null : history.get(position);
	}

	public synchronized boolean canGoBack() {
		return position > 0;
	}

	public synchronized boolean canGoForward() {
		return position < history.size() - 1;
	}

	/** The previous point, which becomes the current one; null if there is none. */
	@Nullable
	public synchronized NavigationPoint back() {
		return canGoBack() ? history.get(--position) : null;
	}

	/** The next point, which becomes the current one; null if there is none. */
	@Nullable
	public synchronized NavigationPoint forward() {
		return canGoForward() ? history.get(++position) : null;
	}
}
