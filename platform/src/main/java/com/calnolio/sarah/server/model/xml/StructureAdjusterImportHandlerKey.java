/*
 * Declares two enum constants without any fields or methods of their own.
 */
package com.calnolio.sarah.server.model.xml;

public enum StructureAdjusterImportHandlerKey {
	BALANCE_DELTA_LEGACY, CURRENCY_MODEL_LEGACY
}
