package com.calnolio.lisa.applicationframe.section;

import com.calnolio.lisa.applicationframe.navigation.NavigationController;

import org.jetbrains.annotations.NotNull;

/**
 * A section of the application frame, found by its key.
 */
public abstract class Section {

	private final String key;
	private final NavigationController navigationController;

	protected Section(@NotNull String key) {
		this.key = key;
		this.navigationController = new NavigationController(this);
	}

	@NotNull
	public String getKey() {
		return key;
	}

	@NotNull
	public NavigationController getNavigationController() {
		return navigationController;
	}
}
