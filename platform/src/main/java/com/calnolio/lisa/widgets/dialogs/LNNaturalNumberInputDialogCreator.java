package com.calnolio.lisa.widgets.dialogs;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.NaturalFormattedNumber;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog that asks for a whole number within bounds.
 */
public final class LNNaturalNumberInputDialogCreator {

	private LNNaturalNumberInputDialogCreator() {
	}

	/**
	 * @param message the text in front of the field
	 * @return the number entered, or null when the dialog was cancelled
	 */
	@Nullable
	public static FormattedNumber showDialog(@NotNull UIContext context, @Nullable Data<?> title, @Nullable Data<?> message,
			@NotNull NaturalFormattedNumber initialValue, double minValue, double maxValue, int width) {
		return showDialog(context, title, message, null, initialValue, minValue, maxValue, width);
	}

	/**
	 * @param label       the text in front of the field
	 * @param description a longer text above the field, or null
	 * @return the number entered, or null when the dialog was cancelled
	 */
	@Nullable
	public static FormattedNumber showDialog(@NotNull UIContext context, @Nullable Data<?> title, @Nullable Data<?> label,
			@Nullable Data<?> description, @NotNull NaturalFormattedNumber initialValue, double minValue, double maxValue, int width) {
		LNNumberInputDialogCreator.FormattedNumberResult result = LNNumberInputDialogCreator.showDialog(null, context, title, label,
				description, initialValue, Math.ceil(minValue), Math.floor(maxValue), width);
		if (result.wasDialogCanceled() || result.getNumber() == null) {
			return null;
		}
		FormattedNumber number = result.getNumber();
		return number instanceof NaturalFormattedNumber ? number : initialValue.createClone(Math.round(number.doubleValue()));
	}
}
