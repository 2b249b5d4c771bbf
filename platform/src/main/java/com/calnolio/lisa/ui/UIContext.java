package com.calnolio.lisa.ui;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.UIContainer;

import ln.ui_x.XWindow;

/**
 * Where a piece of UI lives: its container, its window and the view settings.
 */
public interface UIContext {

	UIContainer getUiContainer();

	XWindow getXWindow();

	AppFrameViewConfig getAppFrameViewConfig();

	/** Shows the navigation point; a failure is reported to the user. */
	default void navigateTo(com.calnolio.lisa.applicationframe.navigation.NavigationPoint navigationPoint) {
		navigationPoint.navigateIn(this, new com.calnolio.lisa.applicationframe.navigation.NavigationObserver() {
			@Override
			public void navigationSucceeded() {
				// the point is shown
			}

			@Override
			public void navigationExceptionOccurred(com.calnolio.lisa.applicationframe.navigation.NavigationException exception) {
				javax.swing.JOptionPane.showMessageDialog(getXWindow() == null ? null : getXWindow().getWindow(), exception.getMessage(),
						String.valueOf(navigationPoint.getName()), javax.swing.JOptionPane.ERROR_MESSAGE);
			}
		});
	}
}
