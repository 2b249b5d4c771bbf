package com.calnolio.lisa.applicationframe.navigation;

import com.calnolio.lisa.applicationframe.section.Section;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the navigation controllers of sections whose places are addressed by internal URLs: a subclass shows the
 * place an {@link InternalNavigationPoint} names and tells which place is shown.
 */
public abstract class AbstractNavigationController extends NavigationController {

	protected AbstractNavigationController(@NotNull Section section) {
		super(section);
	}

	/** Shows the place the point names and tells the observer whether that worked. */
	public abstract void navigateTo(InternalNavigationPoint point, NavigationObserver observer);

	/** The place shown now; null when the section shows none. */
	@Nullable
	@Override
	public abstract InternalNavigationPoint getCurrentNavigationPoint();

	/** Internal points go to {@link #navigateTo(InternalNavigationPoint, NavigationObserver)}. */
	@Override
	public void navigateTo(@NotNull NavigationPoint point, @NotNull NavigationObserver observer) {
		if (point instanceof InternalNavigationPoint) {
			navigateTo((InternalNavigationPoint) point, observer);
		} else {
			super.navigateTo(point, observer);
		}
	}

	/** The selection of the section changed; the current place may have changed with it. */
	public void selectionChanged() {
		// subclasses that remember places follow the selection here
	}
}
