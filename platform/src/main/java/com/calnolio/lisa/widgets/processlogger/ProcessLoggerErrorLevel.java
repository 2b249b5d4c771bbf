package com.calnolio.lisa.widgets.processlogger;

/**
 * How a logged process went, from best to worst.
 */
public enum ProcessLoggerErrorLevel {
	OK,
	WARNING,
	/** The user stopped the process before it was done. */
	ABORTED_BY_USER,
	ERROR;

	/** The worse of the two levels. */
	public ProcessLoggerErrorLevel max(ProcessLoggerErrorLevel other) {
		return other.ordinal() > ordinal() ? other : this;
	}
}
