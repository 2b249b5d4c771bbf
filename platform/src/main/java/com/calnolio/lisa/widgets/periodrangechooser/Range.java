package com.calnolio.lisa.widgets.periodrangechooser;

import com.calnolio.lisa.time.MonthRange;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * A named part of the months a period range chooser offers, such as the actual and the planning part.
 */
public interface Range {

	@NotNull
	MonthRange getMonthRange();

	@NotNull
	NameData getName();
}
