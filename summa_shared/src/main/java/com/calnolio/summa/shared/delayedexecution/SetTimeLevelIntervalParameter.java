package com.calnolio.summa.shared.delayedexecution;

import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;

import ln.base_data.i18n.UIText;
import ln.base_data.time.interval.MonthInterval;

/**
 * This class describes the input for the delayed execution of a set the
 * month interval of a time level.
 */
public class SetTimeLevelIntervalParameter extends SchedulableRequestMethodParameter {

	private final long timeLevelOID;
	private final MonthInterval newMonthInterval;

	/**
	 * @param timeLevelOID    the OID of the time level to update
	 * @param newMonthInterval    modified time level interval
	 */
	public SetTimeLevelIntervalParameter(long timeLevelOID, MonthInterval newMonthInterval) {
		// Registered as SET_TIME_LEVEL_MONTH_INTERVAL. This constructor does not validate the new
		// interval or compare it with the current one.
		super(DelayedExecutionConfigurationType.SET_TIME_LEVEL_MONTH_INTERVAL, UIText.DE("Zeitraum einer Datenebene \u00e4ndern"));
		this.timeLevelOID = timeLevelOID;
		// The interval reference is stored as given, including null.
		this.newMonthInterval = newMonthInterval;
	}

	public long getTimeLevelOID() {
		return timeLevelOID;
	}

	public MonthInterval getNewMonthInterval() {
		return newMonthInterval;
	}
}
