package com.calnolio.summa.database.model.businessevent;

/**
 * Predicate over booking entries; implementations define what counts as valid.
 */
public interface BookingEntryFilter {

	/**
	 * Decides whether a booking entry passes this filter.
	 * @param entry the booking entry that is evaluated
	 * @return true if the booking entry is valid for something and else false
	 */
	boolean isValid(BookingEntry entry);

}
