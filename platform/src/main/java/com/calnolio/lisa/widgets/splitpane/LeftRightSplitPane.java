package com.calnolio.lisa.widgets.splitpane;

import org.jetbrains.annotations.NotNull;

/**
 * A split pane with one component left of the other.
 */
public class LeftRightSplitPane extends LNSplitPane {

	/** The left component gets its preferred width at first. */
	public LeftRightSplitPane() {
		this(InitialDividerLocation.PREFERRED_SIZE_FIRST_COMPONENT);
	}

	public LeftRightSplitPane(@NotNull InitialDividerLocation initialDividerLocation) {
		super(HORIZONTAL_SPLIT, initialDividerLocation);
	}

	/** @param location the width of the left component in pixels */
	public void setHorizontalDividerLocation(int location) {
		setDividerLocation(location);
	}

	public int getHorizontalDividerLocation() {
		return getDividerLocation();
	}

	/** The width of the divider in pixels. */
	public int getDividerWidth() {
		return getDividerSize();
	}
}
