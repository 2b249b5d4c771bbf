package com.calnolio.summa.shared.delayedexecution;

import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;

import ln.base_data.i18n.UIText;

/**
 * This class describes the input for the delayed execution of a time level synchronization.
 */
public class SynchronizeTimeLevelParameter
		extends SchedulableRequestMethodParameter {

	/**
	 * The fields are not final, but there are no setters, so they keep their constructor values.
	 */
	private boolean logChangeEvent;
	private long planningTimeLevelOID;

	/**
	 * @param    logChangeEvent                if true a change event will be created for every planningTimeLevelOID
	 * @param    planningTimeLevelOID        the plan time level OID
	 */
	public SynchronizeTimeLevelParameter(long planningTimeLevelOID,
			boolean logChangeEvent) {
		super(DelayedExecutionConfigurationType.SYNCHRONIZE_TIME_LEVEL, UIText.DE("Plan-Datenebene synchronisieren"));
		this.planningTimeLevelOID = planningTimeLevelOID;
		this.logChangeEvent = logChangeEvent;
	}

	public boolean isLogChangeEvent() {
		return logChangeEvent;
	}

	public long getPlanningTimeLevelOID() {
		return planningTimeLevelOID;
	}

}
