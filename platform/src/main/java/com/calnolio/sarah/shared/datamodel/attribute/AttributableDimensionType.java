package com.calnolio.sarah.shared.datamodel.attribute;

/**
 * The dimension whose elements an attribute can be assigned to.
 */
public enum AttributableDimensionType {
	CONSOLIDATIONUNITS,
	VALUEHOLDER,
	TRANSACTIONTYPE,
	VALUATIONLEVEL,
	TIMELEVEL,
	CURRENCY,
	CONSOLIDATIONPARTNER,
	YEARTODATE,
	/** Elements only used internally by the user interface. */
	UITYPE_INTERN
}
