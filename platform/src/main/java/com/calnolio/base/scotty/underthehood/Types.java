package com.calnolio.base.scotty.underthehood;

/**
 * The types of fields that are no beamable classes.
 */
public enum Types {
	STRING, INT, LONG, BOOLEAN, DOUBLE
}
