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
		NumberFormat format = displayNumberFormat();
		// every decimal of the value (the display format shows three), so a rate's five stay when an edit leaves it
		format.setMaximumFractionDigits(340);
		NumberFormatter formatter = new NumberFormatter(format);
		formatter.setValueClass(Double.class);
		return formatter;
	}
}
