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
		// the display format as it is when the field shows or reads (the user may choose another after it was built)
		NumberFormatter formatter = new NumberFormatter(createFormat()) {
			@Override
			public java.text.Format getFormat() {
				return createFormat();
			}
		};
		formatter.setValueClass(Double.class);
		return formatter;
	}

	private static NumberFormat createFormat() {
		NumberFormat format = displayNumberFormat();
		// every decimal of the value (the display format shows three), so a rate's five stay when an edit leaves it
		format.setMaximumFractionDigits(340);
		return format;
	}
}
