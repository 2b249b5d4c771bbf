package com.calnolio.lisa.widgets.field.datafield.renderinghints.lookandfeel;

/**
 * How a field with a translatable text looks.
 */
public enum UITextLookAndFeel {

	/** The text shown as plain text (no field border or background), not for editing. */
	TEXT_VIEW
}
