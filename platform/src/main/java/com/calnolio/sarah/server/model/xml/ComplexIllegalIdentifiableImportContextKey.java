/*
 * Declares four bare enum constants that carry no fields or methods.
 */
package com.calnolio.sarah.server.model.xml;

public enum ComplexIllegalIdentifiableImportContextKey {
	ACCOUNTS_AND_POSITIONS_IMPORT_HANDLER, COUNTER_BOOKING_IMPORT_HANDLER, FORMULA_IMPORT_HANDLER, REFERENCE_POSITIONS_IMPORT_HANDLER
}
