package com.calnolio.lisa.widgets.util;

import com.calnolio.lisa.util.FormattedNumber;

import ln.base_data.Data;
import ln.base_data.Translatable;
import ln.base_data.locale.DataFormatContext;

import org.jetbrains.annotations.NotNull;

/**
 * A cell value: a number that is a rate of difference; cell formats may colour it by its sign.
 */
public class DiffRateFormattedNumberWrapper implements Translatable {

	private final FormattedNumber formattedNumber;

	public DiffRateFormattedNumberWrapper(@NotNull FormattedNumber formattedNumber) {
		this.formattedNumber = formattedNumber;
	}

	@NotNull
	public FormattedNumber getFormattedNumber() {
		return formattedNumber;
	}

	/** Whether the rate is below zero. */
	public boolean isNegative() {
		return formattedNumber.doubleValue() < 0;
	}

	@NotNull
	@Override
	public Data toData() {
		return formattedNumber.toData();
	}

	@NotNull
	@Override
	public Data toData(@NotNull DataFormatContext context) {
		return formattedNumber.toData();
	}

	@Override
	public String toString() {
		return formattedNumber.toString();
	}
}
