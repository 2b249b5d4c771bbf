package com.calnolio.sarah.shared.misc;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * The dimensions a multidimensional tree may span; nodes say which ones they need.
 */
public enum TreeDimension {
	ACCOUNTING_AREA("Buchungskreis"),
	FINANCIAL_AREA("Finanzbereich"),
	GROUP("Konzern"),
	TIME_LEVEL("Datenebene");

	private final String labelDE;

	TreeDimension(@NotNull String labelDE) {
		this.labelDE = labelDE;
	}

	/** The name of the dimension shown to users. */
	@NotNull
	public UIText getDimensionLabel() {
		return UIText.DE(labelDE);
	}
}
