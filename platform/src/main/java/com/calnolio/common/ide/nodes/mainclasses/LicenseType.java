package com.calnolio.common.ide.nodes.mainclasses;

/**
 * How an app is licensed, as declared in the header of its program file.
 */
public enum LicenseType {
	/** the app comes with the base licence of the product */
	INCLUDED(ln.base_data.i18n.UIText.DE("Enthalten")),
	/** the app needs a licence of its own */
	SINGLE(ln.base_data.i18n.UIText.DE("Einzellizenz"));

	@org.jetbrains.annotations.NotNull
	private final ln.base_data.i18n.UIText displayName;

	LicenseType(@org.jetbrains.annotations.NotNull ln.base_data.i18n.UIText displayName) {
		this.displayName = displayName;
	}

	/** The name shown to the user. */
	@org.jetbrains.annotations.NotNull
	public ln.base_data.i18n.UIText getDisplayName() {
		return displayName;
	}
}
