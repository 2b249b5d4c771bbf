/*
 * Reads and shows a postal code through a Swing formatter passed to FormattedNumberField. Typed
 * text is trimmed and parsed as a long; empty text gives null, and anything non-numeric or outside
 * 0 to 99999 is refused with a ParseException.
 */
package com.calnolio.lisa.widgets.field;

import com.calnolio.lisa.util.ZipCodeNumber;

import java.text.ParseException;

/**
 * A field for a five-digit postal code; its value is a {@link ZipCodeNumber}, shown with leading zeros.
 */
public class ZipCodeNumberField extends FormattedNumberField {

	/** The largest postal code accepted. */
	public static final long MAX_ZIP_CODE = 99999;

	public ZipCodeNumberField() {
		super(new AbstractFormatter() {
			@Override
			public Object stringToValue(String text) throws ParseException {
				String trimmed = text == null ? "" : text.trim();
				if (trimmed.isEmpty()) {
					return null;
				}
				long number;
				try {
					number = Long.parseLong(trimmed);
				} catch (NumberFormatException e) {
					throw new ParseException("not a postal code: " + text, 0);
				}
				// Long.parseLong accepts a sign, so "-5" parses and is refused only here, as is
				// "123456" for exceeding 99999.
				if (number < 0 || number > MAX_ZIP_CODE) {
					throw new ParseException("not a postal code: " + text, 0);
				}
				return new ZipCodeNumber(number);
			}

			@Override
			public String valueToString(Object value) {
				if (value == null) {
					return "";
				}
				// A plain Number value, not yet a ZipCodeNumber, is wrapped first so it shows the
				// same way.
				return value instanceof ZipCodeNumber ? value.toString() : new ZipCodeNumber(((Number) value).longValue()).toString();
			}
		});
		setMinValue(0);
		setMaxValue(MAX_ZIP_CODE);
		setValue(new ZipCodeNumber(0));
	}
}
