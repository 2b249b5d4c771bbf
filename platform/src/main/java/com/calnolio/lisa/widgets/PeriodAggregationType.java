package com.calnolio.lisa.widgets;

/**
 * How the values of several periods are combined into one.
 */
public enum PeriodAggregationType {
	SUM,
	AVERAGE,
	LAST_VALUE
}
