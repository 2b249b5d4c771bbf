/*
 * Shows input dialogs that repeat until the user enters a number or cancels, then wrap it as an
 * amount or as a percentage. Both public methods share ask, which puts an optional hint under the
 * message, and refuse, which shows an error and lets the next round start from the refused text.
 * The decimals of a result come from fractionDigits, which counts the digits after the display
 * locale's decimal separator, so the precision the user typed is kept.
 */
package com.calnolio.summa.client.sections.journal.formbe.useractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.field.FormattedNumberField;

import java.math.BigDecimal;
import java.text.NumberFormat;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.ui_x.dialog.result.GenericResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the user for a number: an amount (as {@link FormattedNumber}) or a percentage (as
 * {@link PercentageNumber}, "10" meaning 10 %). Input that isn't a number is refused and asked for
 * again; cancelling gives a cancelled result without value.
 */
public final class ValueInputDialogCreator {

	private ValueInputDialogCreator() {
	}

	/** Asks for an amount, starting with the given value (a number or anything shown as one). */
	@NotNull
	public static GenericResult<FormattedNumber> showDialog(@Nullable UIContext context, @NotNull Data<?> title,
			@NotNull Data<?> message, @Nullable Data<?> hint, @Nullable Object initialValue) {
		// Decimals of the start value, e.g. 2 for a FormattedNumber with 2 decimals or 3 for the
		// Double 1.125; the result never gets fewer than these.
		int initialDecimals = decimalsOf(initialValue);
		// A numeric start value is formatted with the display locale and its own decimals, so the
		// text shown uses the same separator that fractionDigits later looks for.
		String initialText = initialValue instanceof Number ? format(((Number) initialValue).doubleValue(), initialDecimals)
				: initialValue == null ? "" : initialValue.toString();
		while (true) {
			String input = ask(context, title, message, hint, initialText);
			if (input == null) {
				return new GenericResult<>(true, null);
			}
			Number number = FormattedNumberField.parseNumber(input);
			if (number != null) {
				// Example with "." as the locale separator: a start value with 2 decimals and the
				// input "3.125" gives 3 decimals, while the input "4" keeps 2.
				int decimals = Math.max(initialDecimals, fractionDigits(input));
				return new GenericResult<>(false, new FormattedNumber(number.doubleValue(), decimals, true));
			}
			refuse(context, title, input);
			// The refused text is offered again, so the user can correct it instead of typing it
			// anew.
			initialText = input;
		}
	}

	/** Asks for a percentage. */
	@NotNull
	public static GenericResult<PercentageNumber> showDialog(@Nullable UIContext context, @NotNull Data<?> title,
			@NotNull Data<?> message, @Nullable Data<?> hint) {
		String initialText = "";
		while (true) {
			String input = ask(context, title, message, hint, initialText);
			if (input == null) {
				return new GenericResult<>(true, null);
			}
			Number number = FormattedNumberField.parseNumber(input.replace("%", ""));
			if (number != null) {
				// The user types percent, so 12.5 is stored as 0.125; 2 decimals are added for the
				// division, e.g. "12.5" gives 1 + 2 = 3 decimals.
				return new GenericResult<>(false, new PercentageNumber(number.doubleValue() / 100d, fractionDigits(input) + 2, true));
			}
			refuse(context, title, input);
			initialText = input;
		}
	}

	/**
	 * Both callers take a null answer as cancel; a hint that shows as non-empty text goes on its
	 * own line under the message.
	 */
	@Nullable
	private static String ask(@Nullable UIContext context, Data<?> title, Data<?> message, @Nullable Data<?> hint, String initialText) {
		String hintText = DisplayDataFormatContextManager.toDisplayString(hint);
		Data<?> shownMessage = hintText == null || hintText.isEmpty() ? message
				: (Data<?>) Text.safeValueOf(DisplayDataFormatContextManager.toDisplayString(message) + "\n" + hintText);
		return LNOptionPane.showInputDialog(context == null ? null : context.getXWindow(), title, shownMessage,
				(Data<?>) Text.safeValueOf(initialText));
	}

	private static void refuse(@Nullable UIContext context, Data<?> title, String input) {
		LNOptionPane.showErrorMessage(context == null ? null : context.getXWindow(), title,
				UIText.textDE("'%1' ist keine Zahl.").param("%1", Text.safeValueOf(input)).build());
	}

	/**
	 * Counts the characters after the last decimal separator, ignoring a percent sign and outer
	 * blanks, e.g. " 7.25% " gives 2 where "." is the separator; text without a separator gives 0.
	 */
	private static int fractionDigits(String text) {
		char separator = DisplayDataFormatContextManager.getDisplayDataFormatContext().getNumberFormat().getDecimalFormatSymbols().getDecimalSeparator();
		String trimmed = text.trim().replace("%", "").trim();
		int index = trimmed.lastIndexOf(separator);
		return index < 0 ? 0 : trimmed.length() - index - 1;
	}

	/**
	 * A non-finite double counts as 0, since BigDecimal would refuse its text; stripping trailing
	 * zeros makes 2.50 count as 1, and max(0, ...) turns the negative scale of 1200 into 0.
	 */
	private static int decimalsOf(@Nullable Object value) {
		if (value instanceof FormattedNumber) {
			return ((FormattedNumber) value).getDecimals();
		}
		if (value instanceof Number && Double.isFinite(((Number) value).doubleValue())) {
			return Math.max(0, new BigDecimal(Double.toString(((Number) value).doubleValue())).stripTrailingZeros().scale());
		}
		return 0;
	}

	/**
	 * Minimum and maximum fraction digits are set to the same count, so the text always has
	 * exactly that many decimals, e.g. 5.0 with 2 gives "5.00" where "." is the separator.
	 */
	private static String format(double value, int decimals) {
		NumberFormat format = DisplayDataFormatContextManager.getDisplayDataFormatContext().getNumberFormat();
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		return format.format(value);
	}
}
