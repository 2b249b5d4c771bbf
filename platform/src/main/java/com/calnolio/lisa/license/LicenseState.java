package com.calnolio.lisa.license;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * The state of a stored licence.
 */
public enum LicenseState {
	/** Not yet activated; may be activated. */
	ACTIVATABLE("Aktivierbar"),
	/** Activated and in use. */
	ACTIVATED("Aktiviert"),
	/** Locked: nothing is granted. */
	LOCKED("Gesperrt");

	private final String displayText;

	LicenseState(String displayText) {
		this.displayText = displayText;
	}

	@NotNull
	public UIText getDisplayText() {
		return UIText.DE(displayText);
	}
}
