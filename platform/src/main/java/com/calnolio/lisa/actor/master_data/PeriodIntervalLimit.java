package com.calnolio.lisa.actor.master_data;

/**
 * Whether a master data entry takes effect at the start or at the end of its period.
 */
public enum PeriodIntervalLimit {
	START_OF_PERIOD,
	END_OF_PERIOD
}
