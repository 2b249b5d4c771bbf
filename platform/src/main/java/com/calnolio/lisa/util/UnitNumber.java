/*
 * A FormattedNumber that carries a unit name, prints it after a space behind the formatted value,
 * and passes it on to both kinds of clone; equality and the hash include the unit.
 */
package com.calnolio.lisa.util;

import org.jetbrains.annotations.NotNull;

/**
 * A formatted number followed by its unit, e.g. "12,50 %".
 */
public class UnitNumber extends FormattedNumber {

	private static final long serialVersionUID = 1L;

	private final String unitName;

	public UnitNumber(double value, int decimals, boolean showZero, @NotNull String unitName) {
		super(value, decimals, showZero);
		this.unitName = unitName;
	}

	public UnitNumber(long value, int decimals, boolean showZero, @NotNull String unitName) {
		super(value, decimals, showZero);
		this.unitName = unitName;
	}

	@NotNull
	public String getUnitName() {
		return unitName;
	}

	@NotNull
	@Override
	public UnitNumber createClone(long value) {
		return new UnitNumber(value, getDecimals(), isShowZero(), unitName);
	}

	@NotNull
	@Override
	public UnitNumber createClone(double realValue) {
		return new UnitNumber(realValue, getDecimals(), isShowZero(), unitName);
	}

	@NotNull
	@Override
	protected String formatValue() {
		return super.formatValue() + " " + unitName;
	}

	@Override
	public boolean equals(Object o) {
		// Two numbers with the same value but different units, such as "%" and "kg", are unequal.
		return super.equals(o) && ((UnitNumber) o).unitName.equals(unitName);
	}

	@Override
	public int hashCode() {
		// Combines the inherited hash with the unit's hash, so the unit also separates values in
		// hash buckets.
		return super.hashCode() * 31 + unitName.hashCode();
	}
}
