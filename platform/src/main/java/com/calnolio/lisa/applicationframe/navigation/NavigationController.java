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

	public void navigateTo(@NotNull NavigationPoint point, @NotNull NavigationObserver observer) {
		currentNavigationPoint = point;
		observer.navigationSucceeded();
	}

	@Nullable
	public NavigationPoint getCurrentNavigationPoint() {
		return currentNavigationPoint;
	}
}
