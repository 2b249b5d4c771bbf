/*
 * Declares two bare enum constants, holding no fields or methods.
 */
package com.calnolio.sarah.server.model.xml;

public enum FinalizerContextKey {
	AUDIT_TRAIL_LEGACY_HANDLER, LEGACY_VALUE_PERCENTAGE_FOLDER_FINALIZER
}
