package com.calnolio.fi_api.ledger;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.fi_api.category.Category;
import com.calnolio.fi_api.period.PeriodType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A filter on the accounts and positions of a ledger by data type, debit/credit type and period
 * type. A criterion that is null matches everything.
 */
public final class CrossProductFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	@Nullable
	private final Category.DataType dataType;
	@Nullable
	private final Category.DebitCreditType debitCreditType;
	@Nullable
	private final PeriodType periodType;

	private CrossProductFilter(@Nullable Category.DataType dataType, @Nullable Category.DebitCreditType debitCreditType,
			@Nullable PeriodType periodType) {
		this.dataType = dataType;
		this.debitCreditType = debitCreditType;
		this.periodType = periodType;
	}

	@NotNull
	public static CrossProductFilter of(@Nullable Category.DataType dataType, @Nullable Category.DebitCreditType debitCreditType,
			@Nullable PeriodType periodType) {
		return new CrossProductFilter(dataType, debitCreditType, periodType);
	}

	/**
	 * Whether an element of the given types passes this filter: every criterion of the filter
	 * that is set must equal the element's type.
	 */
	public boolean filter(@Nullable Category.DataType elementDataType, @Nullable Category.DebitCreditType elementDebitCreditType,
			@Nullable PeriodType elementPeriodType) {
		return (dataType == null || dataType == elementDataType)
				&& (debitCreditType == null || debitCreditType == elementDebitCreditType)
				&& (periodType == null || periodType == elementPeriodType);
	}

	@Nullable
	public Category.DataType dataType() {
		return dataType;
	}

	@Nullable
	public Category.DebitCreditType debitCreditType() {
		return debitCreditType;
	}

	@Nullable
	public PeriodType periodType() {
		return periodType;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CrossProductFilter other && dataType == other.dataType
				&& debitCreditType == other.debitCreditType && periodType == other.periodType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(dataType, debitCreditType, periodType);
	}

	@Override
	public String toString() {
		return "CrossProductFilter[" + dataType + ", " + debitCreditType + ", " + periodType + "]";
	}
}
