package com.calnolio.lisa.widgets.processlogger;

/**
 * How a logged process went, from best to worst.
 */
public enum ProcessLoggerErrorLevel {
	OK,
	WARNING,
	ERROR;

	/** The worse of the two levels. */
	public ProcessLoggerErrorLevel max(ProcessLoggerErrorLevel other) {
		return other.ordinal() > ordinal() ? other : this;
	}
}
