package com.calnolio.lisa.locale;

import java.io.Serializable;
import java.util.Objects;

import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A user's choice of how negative numbers are written, together with the number format it is shown
 * with (the example text depends on the separators).
 */
public final class UINegativeNumberFormatWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private final UINegativeNumberFormat negativeNumberFormat;
	@Nullable
	private final UINumberFormat numberFormat;

	public UINegativeNumberFormatWrapper(@NotNull UINegativeNumberFormat negativeNumberFormat, @Nullable UINumberFormat numberFormat) {
		this.negativeNumberFormat = Objects.requireNonNull(negativeNumberFormat);
		this.numberFormat = numberFormat;
	}

	@NotNull
	public UINegativeNumberFormat getUINegativeNumberFormat() {
		return negativeNumberFormat;
	}

	@Nullable
	public UINumberFormat getUINumberFormat() {
		return numberFormat;
	}

	/** An example of a negative number in this format, e.g. "-1.234,56" or "(1.234,56)". */
	@Override
	public String toString() {
		char grouping = numberFormat == null ? '.' : numberFormat.getGroupingSeparator();
		char decimal = numberFormat == null ? ',' : numberFormat.getDecimalSeperator();
		String number = "1" + grouping + "234" + decimal + "56";
		return negativeNumberFormat == UINegativeNumberFormat.BRACKETED ? "(" + number + ")" : "-" + number;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UINegativeNumberFormatWrapper)) {
			return false;
		}
		UINegativeNumberFormatWrapper other = (UINegativeNumberFormatWrapper) o;
		return negativeNumberFormat == other.negativeNumberFormat && numberFormat == other.numberFormat;
	}

	@Override
	public int hashCode() {
		return Objects.hash(negativeNumberFormat, numberFormat);
	}
}
