/*
 * Value type for a financial year given by its starting year and month. It turns that into a month
 * range or a display label, and its equality and hashing use both fields.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;

import ln.base_util.FormatUtil;

public class FinancialYear {

	private int year;
	private int month;

	FinancialYear( int aYear, int aMonth ) {
		this.year = aYear;
		this.month = aMonth;
	}


	public MonthRange toMonthRange() {
		final Month start = Month.create( year, month );
		return (MonthRange)start.getJoin( start.createMonth( 11 ) );
	}

	@Override
	public String toString() {
		// Month 1 shows only the year. Otherwise the start and end are shown, for example year Y
		// with month 4 gives month 4 of Y through month 3 of Y+1.
		return (month == 1) ? ( year+"" ) : FormatUtil.right( "00" + month, 2)+"."+year+" - "+FormatUtil.right( "00" + (month - 1), 2) + "." + (year + 1);
	}

	public int getYear() {
		return year;
	}

	@Override
	public boolean equals( Object o ) {
		if ( this == o ) return true;
		if ( !(o instanceof FinancialYear) ) return false;

		final FinancialYear financialYear = (FinancialYear)o;

		if ( month != financialYear.month ) return false;
		if ( year != financialYear.year ) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		result = year;
		result = 29 * result + month;
		return result;
	}

}
