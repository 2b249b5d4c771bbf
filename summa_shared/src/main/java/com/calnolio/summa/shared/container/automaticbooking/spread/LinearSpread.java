package com.calnolio.summa.shared.container.automaticbooking.spread;

import com.calnolio.lisa.time.Month;

import java.util.List;

import ln.base_data.AbstractData;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.time.interval.MonthInterval;
import ln.base_data.time.period.Months;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * A spread implementing linear depreciation.
 *
 */
public class LinearSpread extends AbstractSpread<LinearSpread> {

	public static final LinearSpread NIL = new LinearSpread(NIL_INSTANCE);
	public static final LinearSpread.Type TYPE = new LinearSpread.Type();

	/**
	 * Counted in months, as in DegressiveSpread.
	 */
	private final int usefulLife;

	public LinearSpread(int usefulLife) {
		this.usefulLife = usefulLife;
	}

	/**
	 * Creates a new NOT_NIL instance.
	 *
	 * USE WITH CAUTION
	 */
	LinearSpread() {
		// initialize with reasonable default values
		this.usefulLife = 12;
	}

	private LinearSpread(AbstractData.ValueType valueType) {
		super(valueType);
		this.usefulLife = 0;
	}

	public int getUsefulLife() {
		return usefulLife;
	}

	@NotNull
	@Override
	public UIName getName() {
		return UIName.DE("Lineare Abschreibung");
	}

	@Override
	public String getSpreadPropertiesPanelJavaClassName() {
		return "com.calnolio.summa.client.sections.journal.automaticbooking.spread.LinearSpreadPanel";
	}

	@Override
	public void validate(List<Data> constraintMessages) {
		// A value below 1 would make the yearly-amount division meaningless.
		if (usefulLife < 1) {
			constraintMessages.add(UIText.DE("Die Nutzungsdauer muss größer als null sein."));
		}
	}

	/**
	 * Calculates for each month how much should be booked.
	 * It uses the value and usefulLife to calculate the amount of value that is consumed per year;
	 * the last year of the useful life takes the whole remaining amount.
	 * @param startDate Start Date from where the expense should be forwarded.
	 * @param remainingAmount the remaining value to depreciate
	 */
	@Override
	public long[] calculateDepreciationArray(@NotNull Date startDate, long remainingAmount, int mainJournalFiscalYearEnd, Month endDate) {
		long[] monthlyValues = new long[Math.min(((Months) MonthInterval.valueOf(ln.base_data.time.point.Month.valueOf(startDate.getYear(), startDate.getMonth()), ln.base_data.time.point.Month.valueOf(endDate.getYear(), endDate.getMonthOfYear())).toPeriod()).getPeriodLength(), usefulLife)];
		// Amount per 12 months, e.g. 1200 over 36 months gives 400.
		long amountPerYear = (long) (1d * remainingAmount / (1d * usefulLife / 12d));

		int monthsInFirstYear = getMonthsInFirstYear(startDate, mainJournalFiscalYearEnd);
		int numberOfCompletelyFilledYears = (usefulLife - monthsInFirstYear) / 12;
		final long startRemainingAmount = remainingAmount;
		// The first partial year is pro rata, e.g. 400 * 4 / 12 = 133.
		long currentMonthlyAmount = amountPerYear * monthsInFirstYear / 12;
		int i = 0;

		int remainingMonths = usefulLife;
		// When the useful life ends inside or with the first partial year, the whole amount is spread over
		// those months only.
		if (remainingMonths <= monthsInFirstYear) {
			// depreciate full amount in first year
			currentMonthlyAmount = startRemainingAmount;
			monthsInFirstYear = remainingMonths;
		}
		if (distributeAmount(monthlyValues, currentMonthlyAmount, monthsInFirstYear, i)) return monthlyValues;

		i += monthsInFirstYear;
		remainingAmount = startRemainingAmount - currentMonthlyAmount;
		remainingMonths -= monthsInFirstYear;

		for (int j = 0; j < numberOfCompletelyFilledYears; j++) {
			// The last full year takes whatever remains, which absorbs the truncation from earlier
			// years.
			if (remainingMonths == 12) {
				amountPerYear = remainingAmount;
			}

			if (distributeAmount(monthlyValues, amountPerYear, 12, i)) return monthlyValues;
			i += 12;
			remainingAmount -= amountPerYear;
			remainingMonths -= 12;
		}

		if (remainingMonths > 0) {
			// distribute remaining value over remaining time
			distributeAmount(monthlyValues, remainingAmount, remainingMonths, i);
		}
		return monthlyValues;
	}

	private int getMonthsInFirstYear(Date startDate, int mainJournalFiscalYearEnd) {
		final int monthsUntilYearEnd = mainJournalFiscalYearEnd - startDate.getMonth();

		if (monthsUntilYearEnd <= 0) {
			return monthsUntilYearEnd + 12;
		} else {
			return monthsUntilYearEnd;
		}
	}

	@Override
	public DataType<LinearSpread> getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(LinearSpread that) {
		return this.usefulLife == that.usefulLife;
	}

	@Override
	protected int hashCodeNotNIL() {
		return usefulLife;
	}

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

	public static final class Type extends AbstractSpreadType<LinearSpread> {

		private Type() {
			// Id 1030 must not collide with the other spread types.
			super(1030, NIL);
		}

		@Override
		public UIName getUIName() {
			return UIName.DE("Lineare Abschreibung");
		}

		@Override
		protected String encodeNotNIL(final LinearSpread linearSpread) {

			// Encoded as a plain decimal integer and read back with parseInt.
			return Integer.toString(linearSpread.usefulLife);
		}

		@Override
		protected LinearSpread decodeNotNIL(final String data) {
			int usefulLife = Integer.parseInt(data);
			return new LinearSpread(usefulLife);
		}
	}
}
