package com.calnolio.lisa.ui;

import java.util.function.Consumer;

import ln.application.ApplicationComponentID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Takes navigation requests (internal URLs) from outside the application, such as from a second
 * start of the program, and tells its listeners.
 */
public interface ExternalNavigationHandler {

	ApplicationComponentID APPLICATION_COMPONENT_ID = ApplicationComponentID.createWithApplicationComponentClass(ExternalNavigationHandler.class);

	/** The URL navigated to last, at first the one the program was started with; null for none. */
	@Nullable
	String getInitialNavigationURL();

	void addNavigationListener(@NotNull Consumer<String> listener);

	void removeNavigationListener(@NotNull Consumer<String> listener);
}
