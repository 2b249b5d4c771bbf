package com.calnolio.summa.client.sections.journal.legalconsolidation;

/**
 * Represents how much data was obtained: all of it, only some of it, or none.
 */
public enum ValueManagerDataObtainState {
	/**
	 * SOME_DATA marks a partial result, between ALL_DATA and NO_DATA.
	 */
	ALL_DATA,
	SOME_DATA,
	NO_DATA;
	
}
