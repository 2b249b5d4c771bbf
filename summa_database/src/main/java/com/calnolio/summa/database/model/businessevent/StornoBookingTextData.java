/*
 * Adds no fields or behaviour of its own; each constructor passes straight to the booking text
 * data, and the storno marking comes from implementing StornoBookingData.
 */
package com.calnolio.summa.database.model.businessevent;

import ln.base_data.text.TextData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

/**
 * A booking text that marks its entry as a storno (reversal) booking.
 */
public class StornoBookingTextData extends BookingTextData implements StornoBookingData, DefaultObjectGraphMember {

	/**
	 * The text is stored by the superclass.
	 */
	public StornoBookingTextData(@NotNull TextData bookingText) {
		super(bookingText);
	}

	public StornoBookingTextData(LogConstructorElement element) {
		super(element);
	}

	public StornoBookingTextData(InstanceConstructorElement element) {
		super(element);
	}
}
