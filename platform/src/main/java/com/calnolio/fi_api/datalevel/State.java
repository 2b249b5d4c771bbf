package com.calnolio.fi_api.datalevel;

/**
 * The state of a planning data level.
 */
public enum State {
	/** Values can be changed. */
	OPEN,
	/** The level is closed; values cannot be changed. */
	LOCKED,
	/** The level is archived. */
	ARCHIVED
}
