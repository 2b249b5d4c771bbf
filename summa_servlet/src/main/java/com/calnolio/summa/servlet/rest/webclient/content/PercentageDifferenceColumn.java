/*
 * Computes a column's difference as the percentage change of another value against a base value,
 * with the number of decimals taken from the column config.
 */
package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.UnitNumber;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.PerDiffFinancialViewColumnConfig;

import org.jetbrains.annotations.NotNull;

public class PercentageDifferenceColumn extends AbstractDifferenceColumn {

	private final int decimals;

	public PercentageDifferenceColumn(@NotNull ValueColumn base, @NotNull ValueColumn difference,
									  @NotNull PerDiffFinancialViewColumnConfig config) {
		super(base, difference);

		decimals = toDecimalPlaces(config.getDecimals());
	}

	@Override
	@NotNull
	protected FormattedNumber getDifferenceValue(@NotNull FormattedNumber baseValue, @NotNull FormattedNumber otherValue) {
		try {
			// A base of zero yields 0 instead of dividing by zero.
			if (baseValue.longValue() == 0) {
				return new FormattedNumber(0L, 0, false);
			}
		} catch (IllegalStateException e) {
			throw unwrapException(e);
		}

		final long factor = (long) Math.pow(10, decimals + 2);
		// The percent change is scaled by 10^(decimals+2) and rounded, so it is held as an integer
		// with that many implied places. With base 200, other 250 and two decimals: (1.25 − 1) ×
		// 10000 = 2500, which means 25.00 %.
		final long percentage = Math.round((otherValue.doubleValue() / baseValue.doubleValue() - 1) * factor);
		return new UnitNumber(percentage, decimals, false, "%");
	}

	@SuppressWarnings("SwitchStatementWithTooFewBranches")
	private static int toDecimalPlaces(FinancialViewConfig.Decimals decimals) {
		try {
			// Only NO_DECIMALS and TWO_DECIMALS are mapped; any other value reaches the exception
			// thrown after the switch.
			switch (decimals) {
			case NO_DECIMALS:
				return 0;
			case TWO_DECIMALS:
				return 2;
			}
		} catch (IllegalStateException e) {
			throw unwrapException(e);
		}
		throw new IllegalStateException("Unhandled enum: " + decimals);
	}

	private static IllegalStateException unwrapException(IllegalStateException e) {
		return e;
	}
}
