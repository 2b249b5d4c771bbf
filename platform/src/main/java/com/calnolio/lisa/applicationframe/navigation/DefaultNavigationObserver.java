/*
 * Reports failed navigations to the user in an error dialog titled "Navigation", with the UI
 * container of the given context as its parent; a successful navigation passes without any notice.
 */
package com.calnolio.lisa.applicationframe.navigation;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells the user when a navigation failed; a successful navigation needs no notice.
 */
public class DefaultNavigationObserver implements NavigationObserver {

	@Nullable
	private final UIContext uiContext;

	public DefaultNavigationObserver(@Nullable UIContext uiContext) {
		this.uiContext = uiContext;
	}

	@Override
	public void navigationSucceeded() {
		// nothing to tell
	}

	@Override
	public void navigationExceptionOccurred(@NotNull NavigationException exception) {
		// Without a context, null is passed as the parent; the dialog text comes from the
		// exception by way of LNException.getMessageDataFrom.
		LNOptionPane.showErrorMessage(uiContext == null ? null : uiContext.getUiContainer(), UIText.DE("Navigation"),
				LNException.getMessageDataFrom(exception));
	}
}
