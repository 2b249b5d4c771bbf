/*
 * Pairs a separator format with a negative-number presentation as an immutable, serializable
 * value. Instances come only from of, which rejects nulls, or from ofDefault, which returns one
 * shared instance. Equality compares both enum constants, so settings built separately from the
 * same pair are equal and hash alike.
 */
package com.calnolio.fi_app_ui.format;

import java.io.Serializable;
import java.util.Objects;

/**
 * The separators and the presentation of negative numbers numbers are shown with.
 */
public final class NumberFormatSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every ofDefault call, so ofDefault never allocates.
	 */
	private static final NumberFormatSetting DEFAULT = new NumberFormatSetting(NumberFormat.DOT_GROUPING_COMMA_DECIMAL,
		NegativeNumberPresentation.MINUS);

	private final NumberFormat numberFormat;
	private final NegativeNumberPresentation negativeNumberPresentation;

	private NumberFormatSetting(NumberFormat numberFormat, NegativeNumberPresentation negativeNumberPresentation) {
		this.numberFormat = numberFormat;
		this.negativeNumberPresentation = negativeNumberPresentation;
	}

	public static NumberFormatSetting of(NumberFormat numberFormat, NegativeNumberPresentation negativeNumberPresentation) {
		// A null argument fails here with NullPointerException, so both fields are never null and
		// equals, hashCode and toString use them unguarded.
		return new NumberFormatSetting(Objects.requireNonNull(numberFormat), Objects.requireNonNull(negativeNumberPresentation));
	}

	/** Dot grouping, comma decimal separator, minus sign. */
	public static NumberFormatSetting ofDefault() {
		return DEFAULT;
	}

	public NumberFormat numberFormat() {
		return numberFormat;
	}

	public NegativeNumberPresentation negativeNumberPresentation() {
		return negativeNumberPresentation;
	}

	@Override
	public boolean equals(Object o) {
		// Enum constants are singletons, so == suffices; null or any other type gives false.
		return o instanceof NumberFormatSetting && ((NumberFormatSetting) o).numberFormat == numberFormat
				&& ((NumberFormatSetting) o).negativeNumberPresentation == negativeNumberPresentation;
	}

	@Override
	public int hashCode() {
		return Objects.hash(numberFormat, negativeNumberPresentation);
	}

	@Override
	public String toString() {
		// E.g. the default prints as DOT_GROUPING_COMMA_DECIMAL/MINUS.
		return numberFormat + "/" + negativeNumberPresentation;
	}
}
