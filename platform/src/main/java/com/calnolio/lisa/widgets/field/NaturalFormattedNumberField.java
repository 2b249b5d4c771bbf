package com.calnolio.lisa.widgets.field;

import com.calnolio.lisa.util.NaturalFormattedNumber;

import java.text.ParseException;

import org.jetbrains.annotations.NotNull;

/**
 * A field for a whole number within bounds; its value is a {@link NaturalFormattedNumber}.
 */
public class NaturalFormattedNumberField extends FormattedNumberField {

	/**
	 * @param value the starting value
	 * @param min   the smallest value accepted
	 * @param max   the largest value accepted
	 */
	public NaturalFormattedNumberField(@NotNull NaturalFormattedNumber value, double min, double max) {
		this(value, min, max, false);
	}

	/**
	 * @param nullAllowed whether the field may be left empty (its value is then null)
	 */
	public NaturalFormattedNumberField(@NotNull NaturalFormattedNumber value, double min, double max, boolean nullAllowed) {
		super(new AbstractFormatter() {
			@Override
			public Object stringToValue(String text) throws ParseException {
				if (nullAllowed && (text == null || text.trim().isEmpty())) {
					return null;
				}
				long number;
				try {
					number = Long.parseLong(text.trim());
				} catch (NumberFormatException e) {
					throw new ParseException("not a whole number: " + text, 0);
				}
				if (number < min || number > max) {
					throw new ParseException(number + " is out of range " + min + ".." + max, 0);
				}
				return new NaturalFormattedNumber(number, true);
			}

			@Override
			public String valueToString(Object value) {
				return value == null ? "" : String.valueOf(((Number) value).longValue());
			}
		});
		setValue(value);
	}

	public NaturalFormattedNumberField(int width, @NotNull NaturalFormattedNumber value, double min, double max) {
		this(value, min, max);
		setPreferredWidth(width);
	}
}
