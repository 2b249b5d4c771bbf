package com.calnolio.lisa.widgets.field;

import org.jetbrains.annotations.NotNull;

/**
 * Base of fields for numbers, right aligned, with the usual widths of number fields.
 */
public abstract class AbstractNumberField extends LNFormattedTextField {

	/** A width of a number field. */
	public static final class FieldWidth {

		private final int pixels;

		private FieldWidth(int pixels) {
			this.pixels = pixels;
		}

		public int getPixels() {
			return pixels;
		}
	}

	public static final FieldWidth WIDTH_SMALL_NUMBER_FIELD = new FieldWidth(LNFormattedTextField.WIDTH_SMALL_NUMBER_FIELD);
	public static final FieldWidth WIDTH_PERCENTAGE_NUMBER_FIELD = new FieldWidth(LNFormattedTextField.WIDTH_PERCENTAGE_NUMBER_FIELD);
	public static final FieldWidth WIDTH_LARGE_NUMBER_FIELD = new FieldWidth(LNFormattedTextField.WIDTH_LARGE_NUMBER_FIELD);
	public static final FieldWidth WIDTH_VERY_LARGE_NUMBER_FIELD = new FieldWidth(LNFormattedTextField.WIDTH_VERY_LARGE_NUMBER_FIELD);

	protected AbstractNumberField(@NotNull AbstractFormatter formatter) {
		super(formatter);
	}

	/** Makes the field as wide as the given width. */
	public void setFieldWidth(@NotNull FieldWidth width) {
		setPreferredWidth(width.getPixels());
	}
}
