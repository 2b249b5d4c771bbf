package com.calnolio.lisa.widgets.field;

/**
 * The content of a cell or field that shows one text (its {@code toString()}) but is edited from another value.
 */
public interface FieldContent {

	/** The value an editor starts from. */
	Object getEditValue();
}
