package com.calnolio.lisa.widgets.field;

import java.text.NumberFormat;

import javax.swing.text.NumberFormatter;

/**
 * A field for a decimal number; its value is a Double.
 */
public class DoubleNumberField extends FormattedNumberField {

	public DoubleNumberField() {
		super(createFormatter());
	}

	private static NumberFormatter createFormatter() {
		NumberFormatter formatter = new NumberFormatter(NumberFormat.getNumberInstance());
		formatter.setValueClass(Double.class);
		return formatter;
	}
}
