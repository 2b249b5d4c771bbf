/*
 * Turns a booking period of a fiscal year into a date string in the JDBC format of the data format
 * context.
 */
package com.calnolio.summa.parser.diamant2;

import com.calnolio.summa.parser.util.datasource.BookingPeriod;

import ln.base_data.time.point.Date;
import ln.base_locale.BaseLocaleManager;

public class DiamantUtil {

	private DiamantUtil() { /* INTENTIONALLY EMPTY */}

	static final int defaultWidth = 14;

	static String formatBookingPeriod(BookingPeriod bookingPeriod) {

		int fiscalYear = bookingPeriod.getFiscalYear();
		int month;
		int day;
		// Periods 1 to 12 give day 2 of that month, while later periods count on in December, e.g.
		// period 14 gives December 4 of the fiscal year.
		if (bookingPeriod.getPeriod() <= 12) {
			month = bookingPeriod.getPeriod();
			day = 2;
		} else {
			// periods after 12 map to consecutive days in December
			month = 12; // December
			day = 2 + bookingPeriod.getPeriod() - 12;
		}
		Date firstDay = Date.valueOf(fiscalYear, month, day);

		return firstDay.format(BaseLocaleManager.getDataFormatContext()
				.with(Date.JDBC)).stringValue();
	}

}
