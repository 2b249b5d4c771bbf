package com.calnolio.lisa.widgets.field;

import javax.swing.text.NumberFormatter;

/**
 * A field for a decimal number; its value is a Double.
 */
public class DoubleNumberField extends FormattedNumberField {

	public DoubleNumberField() {
		super(createFormatter());
	}

	private static NumberFormatter createFormatter() {
		NumberFormatter formatter = new NumberFormatter(displayNumberFormat());
		formatter.setValueClass(Double.class);
		return formatter;
	}
}
