/*
 * Lists the supplements an RFC state can carry, each with a display value that toString renders;
 * RFCState gives INVALID_FROM the standard supplement REPLACED_BY and every other state EMPTY.
 */
package com.calnolio.adam.shared.rfc;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Supplements to an RFC state.
 */
public enum RFCStateSupplement {

	/**
	 * EMPTY shows a plain dash text rather than a UIText.
	 */
	EMPTY((Data) Text.safeValueOf("-")),
	REPLACES((Data) UIText.DE("Ersetzt")),
	REPLACED_BY((Data) UIText.DE("Wird ersetzt durch")),
	;

	private final Data displayName;

	private RFCStateSupplement(@NotNull Data displayName) {
		this.displayName = displayName;
	}

	public @NotNull Data getDisplayName() {
		return this.displayName;
	}

	public String toString() {
		return DisplayDataFormatContextManager.toDisplayString(displayName);
	}
}
