package com.calnolio.summa.database.accountvalue.changeactions;

/**
 * Strategies are passed as sets; an empty set applies none of them.
 */
public enum ValueHandleStrategy {

	/**
	 * The values are removed from the parent
	 */
	REMOVE_VALUES_FROM_PARENT,

	/**
	 * Only consolidated values are handled
	 */
	HANDLE_CONSO_VALUES_ONLY,

	/**
	 * Only financial values are handled
	 */
	HANDLE_FINANCIAL_VALUES_ONLY,

	/**
	 * The given values are cleared
	 */
	CLEAR_VALUES,

}
