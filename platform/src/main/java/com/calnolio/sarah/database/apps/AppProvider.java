package com.calnolio.sarah.database.apps;

import com.calnolio.sarah.shared.container.AppContainer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A module owner with exactly one app, e.g. a program node.
 */
public interface AppProvider extends ModuleOwner {

	@NotNull
	PersistentApp getApp();

	/** The container of the app, as sent to the client. */
	@NotNull
	default AppContainer getAppContainer() {
		return getApp().createContainer();
	}

	/** The blueprint of the app. */
	@Nullable
	default Blueprint getBlueprint() {
		return getApp().getBlueprint();
	}
}
