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

			@Override
			public Object stringToValue(String text) throws java.text.ParseException {
				// the whole text is a number within the field's bounds, or none, as the other number fields read it (not 12 of "12x")
				FormattedNumberField field = (FormattedNumberField) getFormattedTextField();
				if (text == null || text.trim().isEmpty()) {
					return field == null ? null : field.emptyValue();
				}
				Double number = parseNumber(text);
				if (number == null || field != null && (number < field.getMinValue() || number > field.getMaxValue())) {
					throw new java.text.ParseException(text, 0);
				}
				return number;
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
