package com.calnolio.summa.database.model.businessevent;

import ln.base_data.text.TextData;
import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the booking text of booking entries.
 */
@Persistent
public interface AdditionalBookingData {

    /**
     * Returns the booking text for the passed {@link BookingEntry}.
     *
     * @param bookingEntry the {@link BookingEntry} for which to get the booking text
     * @return the booking text
     */
    @NotNull
    TextData getBookingText( BookingEntry bookingEntry );
}
