package com.calnolio.fi_api.category;

/**
 * Which areas the booked-areas map of the accounts refers to.
 */
public enum BookedAreasType {
	/** The accounting areas (reporting entities) an account has values in. */
	ACCOUNTING_AREAS,
	/** The consolidation areas an account has values in. */
	CONSOLIDATION_AREAS
}
