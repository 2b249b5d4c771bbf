/*
 * Checks that a day field shows 01.01.2026 before any change, and that once the user's date format
 * is switched to dashed year-month-day it shows that format and reads both the full form and a
 * short two-digit-year form as the same day. Both global format settings are put back afterwards.
 */
package com.calnolio.lisa.widgets.field;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ln.base_data.time.point.Date;

class DayFieldTest {

	/** English with yyyy-MM-dd chosen (Extras › Sprache und Formate): a report's day field shows and reads that format, "26-3-2" the day too; Deutsch keeps dd.MM.yyyy. */
	@Test
	void aDayFieldShowsAndReadsTheDateFormatTheUserChose() throws java.text.ParseException {
		System.setProperty("java.awt.headless", "true");
		// Saved before any change, so the finally block can restore both settings and later tests
		// start from the same formats.
		ln.base_data.locale.DataFormatContext shown = ln.base_data.locale.DisplayDataFormatContextManager.getDisplayDataFormatContext();
		com.calnolio.lisa.locale.UILocaleManager manager = com.calnolio.lisa.locale.UILocaleManager.getInstance();
		com.calnolio.lisa.locale.UIDateFormat chosen = com.calnolio.lisa.locale.UILocaleManager.getUIDateFormat();
		DayField day = new DayField(Date.valueOf(2026, 1, 1));
		assertEquals("01.01.2026", day.getText());
		manager.setUIDateFormat(com.calnolio.lisa.locale.UIDateFormat.YYYY_MM_DD_DASHED);
		try {
			// Setting the same value again makes the field format its text with the newly chosen
			// format.
			day.setValue(day.getValue());
			assertEquals("2026-01-01", day.getText());
			for (String typed : new String[] {"2026-03-02", "26-3-2"}) {
				day.setText(typed);
				day.commitEdit();
				assertEquals(Date.valueOf(2026, 3, 2), day.getDate());
			}
		} finally {
			manager.setUIDateFormat(chosen);
			ln.base_data.locale.DisplayDataFormatContextManager.setDisplayDataFormatContext(shown);
		}
	}
}
