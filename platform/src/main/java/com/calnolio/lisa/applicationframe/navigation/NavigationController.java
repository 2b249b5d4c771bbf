package com.calnolio.lisa.applicationframe.navigation;

import com.calnolio.lisa.applicationframe.section.Section;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows navigation points inside one section and remembers the one shown last.
 */
public class NavigationController {

	private final Section section;
	private NavigationPoint currentNavigationPoint;

	public NavigationController(@NotNull Section section) {
		this.section = section;
	}

	@NotNull
	public Section getSection() {
		return section;
	}

	private final java.util.List<Runnable> navigationListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

	public void navigateTo(@NotNull NavigationPoint point, @NotNull NavigationObserver observer) {
		currentNavigationPoint = point;
		observer.navigationSucceeded();
		fireNavigationPerformed();
	}

	/** The listener hears whenever the section navigated (its shown point changed). */
	public void addNavigationListener(@NotNull Runnable listener) {
		navigationListeners.add(listener);
	}

	public void removeNavigationListener(@NotNull Runnable listener) {
		navigationListeners.remove(listener);
	}

	/** Tells the listeners that the section navigated (e.g. after the user chose another node). */
	public void fireNavigationPerformed() {
		for (Runnable listener : navigationListeners) {
			listener.run();
		}
	}

	@Nullable
	public NavigationPoint getCurrentNavigationPoint() {
		return currentNavigationPoint;
	}
}
