package com.calnolio.sarah.shared.delayedExecution;

/**
 * The kinds of server requests that can be scheduled for delayed execution. LEGACY_FAIL stands
 * for stored requests of a kind that no longer exists; they fail when run.
 */
public enum DelayedExecutionConfigurationType {
	MERGE,
	SYNCHRONIZE_TIME_LEVEL,
	SYNCHRONIZE_ALL_TIME_LEVELS,
	CREATE_TIME_LEVEL,
	SET_TIME_LEVEL_MONTH_INTERVAL,
	UPDATE_TIME_LEVEL,
	PASTE_POSITIONS_OR_ACCOUNTS,
	PASTE_ORGANIZATION_ELEMENTS,
	LEGACY_FAIL
}
