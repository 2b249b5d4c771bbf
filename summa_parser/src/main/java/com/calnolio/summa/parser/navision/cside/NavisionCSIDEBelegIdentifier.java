/*
 * Identifies a document by its number and booking date and acts as a value key: two identifiers
 * are equal when both parts match.
 */
package com.calnolio.summa.parser.navision.cside;

import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

public class NavisionCSIDEBelegIdentifier {

	private final String belegNr;
	private final @NotNull Date bookingDate;
	
	public NavisionCSIDEBelegIdentifier(String belegNr, @NotNull Date bookingDate) {
		this.belegNr = belegNr;
		this.bookingDate = bookingDate;
	}

	public String getBelegNr() {
		return belegNr;
	}

	public @NotNull Date getBookingDate() {
		return bookingDate;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		NavisionCSIDEBelegIdentifier that = (NavisionCSIDEBelegIdentifier) o;

		// The document number may be null, and two null numbers count as equal. bookingDate is
		// compared directly and must not be null.
		if (belegNr != null ? !belegNr.equals(that.belegNr) : that.belegNr != null) {
			return false;
		}
		if (!bookingDate.equals(that.bookingDate)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// A null number contributes 0, so the result is then just bookingDate.hashCode().
		// Otherwise it is 31 times the number's hash plus the date's hash, matching the fields
		// that equals compares.
		int result = belegNr != null ? belegNr.hashCode() : 0;
		result = 31 * result + bookingDate.hashCode();
		return result;
	}
}
