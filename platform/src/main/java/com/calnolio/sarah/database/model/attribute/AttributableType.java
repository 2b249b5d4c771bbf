/*
 * Ways an element takes attributes, as Attributable.getAttributableType reports them.
 */
package com.calnolio.sarah.database.model.attribute;

public enum AttributableType {
	ATTRIBUTE_BASED_ATTRIBUTABLE, LOCALE_BASED_ATTRIBUTABLE, NOT_AN_ATTRIBUTABLE
}
