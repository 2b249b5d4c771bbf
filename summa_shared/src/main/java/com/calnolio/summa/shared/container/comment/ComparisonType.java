package com.calnolio.summa.shared.container.comment;

/**
 * The type of comparison between two values.
 */
public enum ComparisonType {

	/**
	 * Difference between the value of the commented position and
	 * the value of a comparative position.
	 */
	ABSOLUTE,

	/**
	 * Percentage change of the value of the comparative position
	 * relative to the value of the commented position.
	 */
	PERCENTAGE

}
