/*
 * Kinds of calculated position, each carrying a German UI description that getDescription returns.
 */
package com.calnolio.summa.shared;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public enum CalculatedPositionType
{
	FORMULA(UIText.DE("Formel")),
	SUBTOTAL(UIText.DE("Summenzeile")),
	TIME_SERIES(UIText.DE("Zeitreihe"));

	private final UIText description;

	private CalculatedPositionType(@NotNull UIText description)
	{
		this.description = description;
	}

	@NotNull
	public UIText getDescription()
	{
		return description;
	}
}
