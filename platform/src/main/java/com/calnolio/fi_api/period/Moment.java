package com.calnolio.fi_api.period;

/**
 * A moment within a period: its start or its end.
 */
public enum Moment {
	START_OF_PERIOD,
	END_OF_PERIOD
}
