/*
 * Lists the three ways a licence can be contracted, each with the German name that getUiName
 * returns for display.
 */
package com.calnolio.lisa.license;

import org.jetbrains.annotations.NotNull;

/**
 * How a licence is contracted.
 */
public enum ContractType {
	PURCHASE("Kauf"),
	RENTAL("Miete"),
	SUBSCRIPTION("Abonnement");

	private final String uiName;

	ContractType(@NotNull String uiName) {
		this.uiName = uiName;
	}

	@NotNull
	public String getUiName() {
		return uiName;
	}
}
