/*
 * Represents one partial payment: a percentage paired with a relative date. Items are mutable
 * through setters, so owning containers clone them when copying. clone, equals and hashCode each
 * cover exactly these two fields.
 */
package com.calnolio.summa.shared.container.automaticbooking;

import com.calnolio.lisa.time.MonthOfRelativePeriodicityFactory;
import com.calnolio.lisa.time.RelativeDate;
import com.calnolio.lisa.time.RelativeMonth;

import java.io.Serializable;

public final class PartialPaymentItemContainer implements Serializable, Cloneable {

	private RelativeDate relativeDate;
	private long percentage;

	/**
	 * Default item for a base period mode, always at 100%: offsets 0 and 6 for the year modes, 0
	 * and 1 for the quarter, trimester and semester modes, and a RelativeMonth of 1 for
	 * CURRENTMONTH; any other mode throws.
	 */
	public PartialPaymentItemContainer(BasePeriodMode basePeriodMode) {
		switch(basePeriodMode) {
			case CALENDARYEAR:
			case FINANCIALYEAR :
				relativeDate = MonthOfRelativePeriodicityFactory.create(basePeriodMode.getMonthOfRelativePeriodicityFactoryType(), 0, 6);
				break;

			case CALENDAR_QUARTER :
			case FINANCIAL_QUARTER :
			case CALENDAR_TRIMESTER :
			case FINANCIAL_TRIMESTER :
			case CALENDAR_SEMESTER :
			case FINANCIAL_SEMESTER :
				relativeDate = MonthOfRelativePeriodicityFactory.create(basePeriodMode.getMonthOfRelativePeriodicityFactoryType(), 0, 1);
				break;
			case CURRENTMONTH : 
				relativeDate = new RelativeMonth(1);
				break;
			default:
				throw new IllegalArgumentException("Unknown Type: " + basePeriodMode);
		}
		this.percentage = 100;
	}
	
	/**
	 * The percentage is stored as given, without a range check.
	 */
	public PartialPaymentItemContainer(RelativeDate relativeDate, long percentage) {
		this.relativeDate = relativeDate;
		this.percentage = percentage;
		
	}
	
	public RelativeDate getRelativeDate() {
		return relativeDate;
	}

	public void setRelativeDate(RelativeDate payDay) {
		this.relativeDate = payDay;
	}

	public long getPercentage() {
		return percentage;
	}

	public void setPercentage(long percentage) {
		this.percentage = percentage;
	}
	
	@Override
	public String toString() {
		// For example, a percentage of 50 prints as "50% " followed by the relative date's string
		// form.
		return percentage + "% " + relativeDate;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PartialPaymentItemContainer that = (PartialPaymentItemContainer) o;

		if (percentage != that.percentage) return false;
		if (relativeDate != null ? !relativeDate.equals(that.relativeDate) : that.relativeDate != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = relativeDate != null ? relativeDate.hashCode() : 0;
		// Folds the long into an int by xor-ing its high and low 32 bits.
		result = 31 * result + (int) (percentage ^ (percentage >>> 32));
		return result;
	}

	@Override
	public PartialPaymentItemContainer clone() {
		return new PartialPaymentItemContainer(relativeDate, percentage);
	}
}
