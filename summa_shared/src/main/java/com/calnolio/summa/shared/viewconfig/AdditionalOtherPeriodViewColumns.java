/*
 * Holds three on/off choices for extra period columns (subtotals per quarter, subtotals per year
 * and a total) and moves them into and out of a DigitAndPeriodViewConfig. The config constructor
 * copies the three matching flags out of a config, and the setters change them. merge builds a new
 * config that keeps the other config's view type, decimal digits and two diff flags but takes
 * these three flags. toPersistent renders the flags as a prefixed, separated text.
 */
package com.calnolio.summa.shared.viewconfig;

import org.jetbrains.annotations.NotNull;

public final class AdditionalOtherPeriodViewColumns {


	/**
	 * Each flag is false after the no-argument constructor.
	 */
	private boolean subtotalByQuarter;
	private boolean subtotalByYear;
	private boolean totalAmount;

	/**
	 * First token of the toPersistent output; SEPARATOR and the three flags follow it in quarter,
	 * year, total order.
	 */
	private static final String PERSISTENT_PREFIX				= "AdditionalOtherPeriodViewColumns_V1";
	private static final String SEPARATOR						= "|";

	// -------------------------------------------------------------------------------------
	public AdditionalOtherPeriodViewColumns() {
	}

	// -------------------------------------------------------------------------------------
	public AdditionalOtherPeriodViewColumns(final DigitAndPeriodViewConfig digitAndPeriodViewConfig) {

		// The argument must not be null, since its getters are called directly.
		subtotalByQuarter = digitAndPeriodViewConfig.isSubtotalAfterQuarter();
		subtotalByYear = digitAndPeriodViewConfig.isSubtotalAfterYear();
		totalAmount =  digitAndPeriodViewConfig.isTotalAfterAll();
	}

	// -------------------------------------------------------------------------------------
	public boolean isSubtotalByQuarter() {
		return subtotalByQuarter;
	}

	// -------------------------------------------------------------------------------------
	public boolean isSubtotalByYear() {
		return subtotalByYear;
	}

	// -------------------------------------------------------------------------------------
	public boolean isTotalAmount() {
		return totalAmount;
	}

	// -------------------------------------------------------------------------------------
	public void setSubtotalByQuarter(final boolean subtotalByQuarter) {
		this.subtotalByQuarter = subtotalByQuarter;
	}

	// -------------------------------------------------------------------------------------
	public void setSubtotalByYear(final boolean subtotalByYear) {
		this.subtotalByYear = subtotalByYear;
	}

	// -------------------------------------------------------------------------------------
	public void setTotalAmount(final boolean totalAmount) {
		this.totalAmount = totalAmount;
	}
	
	// -------------------------------------------------------------------------------------
	public String toPersistent() {

		// With all flags true the result is AdditionalOtherPeriodViewColumns_V1|true|true|true,
		// because booleans are appended as the words true and false.
		final StringBuilder				        resultBuilder	        = new StringBuilder();

		resultBuilder.append(PERSISTENT_PREFIX);
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(subtotalByQuarter);
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(subtotalByYear);
		resultBuilder.append(SEPARATOR);
		resultBuilder.append(totalAmount);

		return resultBuilder.toString();
	}

	//	-------------------------------------------------------------------------------------	
	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		final AdditionalOtherPeriodViewColumns	that	= (AdditionalOtherPeriodViewColumns) o;

		// Equality covers exactly the three flags, the same fields hashCode uses.
		if (subtotalByQuarter != that.subtotalByQuarter)
			return false;
		if (subtotalByYear != that.subtotalByYear)
			return false;
		return totalAmount == that.totalAmount;

	}

	// -------------------------------------------------------------------------------------
	@Override
	public int hashCode() {
		// Folds the flags with the multiplier 31: all three true gives 1, then 31*1+1=32, then
		// 31*32+1=993.
		int			result	= subtotalByQuarter ? 1 : 0;
		result = 31 * result + (subtotalByYear ? 1 : 0);
		result = 31 * result + (totalAmount ? 1 : 0);
		return result;
	}

	// -------------------------------------------------------------------------------------
	@NotNull
	public DigitAndPeriodViewConfig merge(@NotNull final DigitAndPeriodViewConfig digitAndPeriodViewConfig) {

		// Only the three subtotal and total flags come from this object. View type, decimal
		// digits, diffAbs and diffRel are taken from the argument, and a new config is returned
		// instead of changing the argument.
		return DigitAndPeriodViewConfig.create(
				digitAndPeriodViewConfig.getViewType(),
				digitAndPeriodViewConfig.getDecimalDigitType(),
				digitAndPeriodViewConfig.isDiffAbs(),
				digitAndPeriodViewConfig.isDiffRel(),
				subtotalByQuarter,
				subtotalByYear,
				totalAmount
		);
	}

}
