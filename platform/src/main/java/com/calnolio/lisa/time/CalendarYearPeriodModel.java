/*
 * Offers only the calendar year, and for it the periodicities given at construction. The array is
 * cloned on the way in and on the way out, so neither the caller of the constructor nor a reader
 * can change the model's set afterwards.
 */
package com.calnolio.lisa.time;

import com.calnolio.lisa.beans.AbstractPropertyChangeModel;

/**
 * A period model of the calendar year alone with a fixed set of periodicities.
 */
public class CalendarYearPeriodModel extends AbstractPropertyChangeModel implements PeriodModel {

	/** Offers months only. */
	public static final CalendarYearPeriodModel monthly = new CalendarYearPeriodModel(Month.periodicity);

	private final Periodicity[] periodicities;

	public CalendarYearPeriodModel(Periodicity... periodicities) {
		this.periodicities = periodicities.clone();
	}

	@Override
	public DeviantYear[] getDeviantYears() {
		return new DeviantYear[] { DeviantYear.calendarYear };
	}

	@Override
	public Periodicity[] getActivatedPeriodicities(DeviantYear deviantYear) {
		// Any other year, null included, gets an empty array rather than null.
		return DeviantYear.calendarYear.equals(deviantYear) ? periodicities.clone() : new Periodicity[0];
	}

	@Override
	public String getDeviantYearMnemonic(DeviantYear deviantYear) {
		return String.valueOf(deviantYear);
	}
}
