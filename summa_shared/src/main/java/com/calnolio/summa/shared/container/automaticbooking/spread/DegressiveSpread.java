/*
 * Computes monthly depreciation amounts. Each year books a fixed fraction of the amount still
 * remaining, until that fraction falls below what straight-line spreading over the remaining life
 * would book; from then on every year books the same linear amount. distributeAmount fills one
 * array slot per month and reports when the array is full, which ends the calculation early. The
 * nested Type encodes both fields as "usefulLife/percentage".
 */
package com.calnolio.summa.shared.container.automaticbooking.spread;

import com.calnolio.lisa.time.Month;

import java.util.List;

import ln.base_data.AbstractData;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.i18n.UIName;
import ln.base_data.time.interval.MonthInterval;
import ln.base_data.time.period.Months;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * A spread implementing degressive depreciation.
 *
 */
public class DegressiveSpread extends AbstractSpread<DegressiveSpread> {
	/**
	 * NIL is built through the private constructor, with both fields zero.
	 */
	public static final DegressiveSpread NIL = new DegressiveSpread(NIL_INSTANCE);
	public static final DataType<DegressiveSpread> TYPE = new Type();

	/**
	 * Length of the useful life in months; the code divides it by 12 and compares it with 12.
	 */
	private final int usefulLife;
	/**
	 * Yearly fraction of the remaining amount, multiplied in directly, so 0.2 books 20% per year.
	 */
	private final double percentage;

	public DegressiveSpread(int usefulLife, double percentage) {
		this.usefulLife = usefulLife;
		this.percentage = percentage;
	}

	/**
	 * Creates a new NOT_NIL instance.
	 *
	 * USE WITH CAUTION
	 */
	DegressiveSpread() {
		// initialize with reasonable default values
		this.usefulLife = 12;
		// Together with usefulLife = 12, these are the defaults that getAllSpreads offers.
		this.percentage = 0.2D;
	}

	private DegressiveSpread(AbstractData.ValueType valueType) {
		super(valueType);
		this.usefulLife = 0;
		this.percentage = 0.0D;
	}

	@Override
	public DataType<DegressiveSpread> getDataType() {
		return TYPE;
	}

	@NotNull
	@Override
	public UIName getName() {
		return UIName.DE("Degressive Abschreibung");
	}

	@Override
	protected boolean equalsNotNIL(DegressiveSpread that) {
		// Double.compare treats NaN as equal to NaN, and treats 0.0 and -0.0 as different.
		return this.usefulLife == that.usefulLife && Double.compare(this.percentage, that.percentage) == 0;
	}

	@Override
	protected int hashCodeNotNIL() {
		long temp = Double.doubleToLongBits(percentage);
		return 31 * this.usefulLife + (int) (temp ^ (temp >>> 32));
	}

	@Override
	public String getSpreadPropertiesPanelJavaClassName() {
		return "com.calnolio.summa.client.sections.journal.automaticbooking.spread.DegressiveSpreadPanel";
	}

	@Override
	public void validate(List<Data> constraintMessages) {
	}

	@Override
	public long[] calculateDepreciationArray(@NotNull Date startDate, long remainingAmount, int mainJournalFiscalYearEnd, Month endDate) {
		// One slot per month, capped at both the start-to-end month interval and usefulLife.
		long[] monthlyValues = new long[Math.min(((Months) MonthInterval.valueOf(ln.base_data.time.point.Month.valueOf(startDate.getYear(), startDate.getMonth()), ln.base_data.time.point.Month.valueOf(endDate.getYear(), endDate.getMonthOfYear())).toPeriod()).getPeriodLength(), usefulLife)];
		int monthsInFirstYear = getMonthsInFirstYear(startDate, mainJournalFiscalYearEnd);
		// Integer division. Example: usefulLife 60 and 4 first-year months give 56 / 12 = 4 full
		// years, with 8 tail months handled after the loop.
		int numberOfCompletelyFilledYears = (usefulLife - monthsInFirstYear) / 12;
		int usefulLifeRemainingMonths = usefulLife;
		// Linear is needed once the fraction is below 12 divided by the remaining months. For 60
		// months the threshold is 12 / 60 = 0.2, so a fraction of 0.2 stays degressive and 0.15
		// goes linear at once.
		boolean isSwitchToLinearNecessary = percentage < 12.0 / usefulLifeRemainingMonths;
		boolean isSwitchedToLinear = false; // still degressive
		long currentYearlyAmount = 0;
		int i = 0;

		long currentMonthlyAmount;
		// calculate monthly amount
		if (!isSwitchToLinearNecessary) {
			// first year + degressive
			currentMonthlyAmount = (long) (remainingAmount * (percentage * monthsInFirstYear / 12d));
		} else {
			// linear
			if (usefulLifeRemainingMonths < monthsInFirstYear) {
				// depreciate full amount in first year
				monthsInFirstYear = usefulLifeRemainingMonths;
				// The useful life ends inside the first partial year, so the whole amount is
				// spread over only those months.
				currentMonthlyAmount = remainingAmount;
 			} else {
				// Remaining amount divided by the life in years. Example: 12000 over 60 months
				// gives 2400 a year, or 800 for 4 first-year months.
				currentYearlyAmount = (long) (1.0 * remainingAmount / (1.0 * usefulLife / 12));
				isSwitchedToLinear = true; // set this to true, so that currentYearlyAmount wont be changed anymore
				currentMonthlyAmount = currentYearlyAmount * monthsInFirstYear / 12;
			}
		}

		// A true result means the array is full, so the partially filled array is returned.
		if (distributeAmount(monthlyValues, currentMonthlyAmount, monthsInFirstYear, i)) return monthlyValues;
		i += monthsInFirstYear;
		remainingAmount -= currentMonthlyAmount;
		usefulLifeRemainingMonths -= monthsInFirstYear;

		for (int j = 0; j < numberOfCompletelyFilledYears; j++) {
			// once linear, stay linear
			isSwitchToLinearNecessary = isSwitchToLinearNecessary || percentage < 12.0 / usefulLifeRemainingMonths;
			// Re-checked each year as the remaining months shrink, and never reset once true. With
			// 56 months left the threshold is 12 / 56 ≈ 0.214, so a fraction of 0.2 switches here.
			if (!isSwitchToLinearNecessary) {
				// degressive
				currentYearlyAmount = (long) (remainingAmount * percentage);
			} else {
				// linear
				if (!isSwitchedToLinear) {
					// The linear yearly amount is computed once, from the remaining amount over
					// the remaining years, and then stays fixed.
					currentYearlyAmount = (long) (1.0 * remainingAmount / (usefulLifeRemainingMonths / 12d));
					isSwitchedToLinear = true;
				}
				// A final year of exactly 12 months takes the whole remainder, which absorbs
				// rounding left by the long casts.
				if (usefulLifeRemainingMonths == 12) {
					// last year
					currentYearlyAmount = remainingAmount;
				}
			}

			if (distributeAmount(monthlyValues, currentYearlyAmount, 12, i)) return monthlyValues;
			i += 12;
			remainingAmount -= currentYearlyAmount;
			usefulLifeRemainingMonths -= 12;
		}

		// The tail months after the full years receive whatever amount is left.
		if (usefulLifeRemainingMonths > 0) {
			// distribute remaining value over remaining time
			distributeAmount(monthlyValues, remainingAmount, usefulLifeRemainingMonths, i);
		}
		return monthlyValues;
	}

	public int getUsefulLife() {
		return usefulLife;
	}

	public double getPercentage() {
		return percentage;
	}

	private int getMonthsInFirstYear(Date startDate, int mainJournalFiscalYearEnd) {
		// Example: with a fiscal year end of 12, start month 9 gives 3 and start month 12 gives 0
		// + 12 = 12; with a year end of 3, start month 5 gives -2 + 12 = 10.
		final int monthsUntilYearEnd = mainJournalFiscalYearEnd - startDate.getMonth();

		if (monthsUntilYearEnd <= 0) {
			return monthsUntilYearEnd + 12;
		} else {
			return monthsUntilYearEnd;
		}
	}

	/**
	 * Returns true when it runs past the end of the array. Example: 800 over 3 months gives 266,
	 * 266, 268, with the last month taking the rounding. A month count of zero throws
	 * ArithmeticException.
	 */
	private boolean distributeAmount(long[] monthlyValues, long currentAmount, int amountOfMonthsToDistributeTo, int startIndex) {
		// in case monthsToDistributeTo > 1 only months-1 will be of the equal value, the last month will be different
		long equalMonthlyAmount = currentAmount / amountOfMonthsToDistributeTo;
		long lastMonthAmount = currentAmount - equalMonthlyAmount * (amountOfMonthsToDistributeTo - 1);

		for (int m = 0; m < amountOfMonthsToDistributeTo - 1; m++) {
			if (m + startIndex >= monthlyValues.length) return true;
			monthlyValues[m + startIndex] = equalMonthlyAmount;
		}
		if (amountOfMonthsToDistributeTo + startIndex - 1 >= monthlyValues.length) return true;
		monthlyValues[amountOfMonthsToDistributeTo + startIndex - 1] = lastMonthAmount;
		return false;
	}

	public static final class Type extends AbstractSpreadType<DegressiveSpread> {
		private static final String SEPARATOR = "/";

		private Type() {
			super(1029, NIL);
		}

		@Override
		public UIName getUIName() {
			return UIName.DE("Degressive Abschreibung");
		}

		@Override
		protected String encodeNotNIL(final DegressiveSpread degressiveSpread) {

			// Example: usefulLife 60 with fraction 0.2 encodes as "60/0.2". Decoding splits on "/"
			// and fails with an exception if either part is missing or not a number.
			return degressiveSpread.usefulLife + SEPARATOR + degressiveSpread.percentage;
		}

		@Override
		protected DegressiveSpread decodeNotNIL(final String data) {
			final String[] parts = data.split(SEPARATOR);
			int usefulLife = Integer.parseInt(parts[0]);
			double percentage = Double.parseDouble(parts[1]);
			return new DegressiveSpread(usefulLife, percentage);
		}
	}
}
