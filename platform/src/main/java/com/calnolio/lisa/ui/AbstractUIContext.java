package com.calnolio.lisa.ui;

import javax.swing.JOptionPane;

import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationObserver;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;

/**
 * Base of UI contexts: navigation shows the target in this context and reports a failure to the
 * user.
 */
public abstract class AbstractUIContext implements UIContext {

	protected AbstractUIContext() {
	}

	/** Shows the target; a point that could not be loaded (null, the user has been told) leads nowhere. */
	public void navigateTo(NavigationPoint navigationPoint) {
		if (navigationPoint == null) {
			return;
		}
		navigationPoint.navigateIn(this, new NavigationObserver() {
			@Override
			public void navigationSucceeded() {
			}

			@Override
			public void navigationExceptionOccurred(NavigationException exception) {
				JOptionPane.showMessageDialog(null, exception.getMessage(), navigationPoint.getName().toString(),
						JOptionPane.ERROR_MESSAGE);
			}
		});
	}
}
