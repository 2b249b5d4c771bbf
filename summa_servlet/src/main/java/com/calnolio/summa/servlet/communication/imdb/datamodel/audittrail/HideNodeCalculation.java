package com.calnolio.summa.servlet.communication.imdb.datamodel.audittrail;

/**
 * Helper interface to determine changes to the visibility-index.
 */
interface HideNodeCalculation {

	/**
	 * @param visibilityIndex	The {@link VisibilityIndex}.
	 * @return					The {@link HideNodeResult}.
	 */
	HideNodeResult calculateHideNodeResult(VisibilityIndex visibilityIndex);

	/**
	 * Determines whether this is an edit operation.
	 * @return 	{@code false} by default.
	 */
	default boolean isUpdateOperation() {
		// Insert and remove calculations keep false. buildOperations sends an edit only when this
		// is true.
		return false;
	}
}
