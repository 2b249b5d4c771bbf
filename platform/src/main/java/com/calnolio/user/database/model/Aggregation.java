package com.calnolio.user.database.model;

/**
 * An aggregation a user can have shown with the values of a report (a user setting of the web client).
 */
public enum Aggregation {
	SUM,
	AVERAGE,
	MINIMUM,
	MAXIMUM
}
