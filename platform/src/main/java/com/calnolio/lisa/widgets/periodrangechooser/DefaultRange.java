/*
 * Pairs a month range with its name, both fixed at construction and returned as given; the NotNull
 * annotations state the expectation, but nothing here checks it.
 */
package com.calnolio.lisa.widgets.periodrangechooser;

import com.calnolio.lisa.time.MonthRange;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * A named part of the months offered.
 */
public class DefaultRange implements Range {

	private final MonthRange monthRange;
	private final NameData name;

	public DefaultRange(@NotNull MonthRange monthRange, @NotNull NameData name) {
		this.monthRange = monthRange;
		this.name = name;
	}

	@NotNull
	@Override
	public MonthRange getMonthRange() {
		return monthRange;
	}

	@NotNull
	@Override
	public NameData getName() {
		return name;
	}
}
