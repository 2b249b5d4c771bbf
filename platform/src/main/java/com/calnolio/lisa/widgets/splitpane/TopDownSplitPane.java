package com.calnolio.lisa.widgets.splitpane;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;

/**
 * A split pane with one component above the other; either can be hidden, the other then takes the whole room.
 */
public class TopDownSplitPane extends LNSplitPane {

	private int lastDividerLocation = -1;

	/** The top component gets its preferred height at first. */
	public TopDownSplitPane() {
		this(InitialDividerLocation.PREFERRED_SIZE_FIRST_COMPONENT);
	}

	public TopDownSplitPane(@NotNull InitialDividerLocation initialDividerLocation) {
		super(VERTICAL_SPLIT, initialDividerLocation);
	}

	/** @param location the height of the top component in pixels */
	public void setVerticalDividerLocation(int location) {
		setDividerLocation(location);
	}

	public int getVerticalDividerLocation() {
		return getDividerLocation();
	}

	public int getDividerHeight() {
		return getDividerSize();
	}

	public void setBottomComponentVisible(boolean visible) {
		setComponentVisible(getBottomComponent(), visible);
	}

	public boolean isBottomComponentVisible() {
		return getBottomComponent() != null && getBottomComponent().isVisible();
	}

	public void setTopComponentVisible(boolean visible) {
		setComponentVisible(getTopComponent(), visible);
	}

	public boolean isTopComponentVisible() {
		return getTopComponent() != null && getTopComponent().isVisible();
	}

	/** Hides or shows the component; the divider comes back where it was. */
	private void setComponentVisible(Component component, boolean visible) {
		if (component == null || component.isVisible() == visible) {
			return;
		}
		if (!visible) {
			lastDividerLocation = getDividerLocation();
		}
		component.setVisible(visible);
		if (visible && lastDividerLocation >= 0) {
			setDividerLocation(lastDividerLocation);
		}
		revalidate();
	}
}
