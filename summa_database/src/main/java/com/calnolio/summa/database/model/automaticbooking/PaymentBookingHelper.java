/*
 * Contract for computing payment bookings for a booking handler and a list of booking units.
 */
package com.calnolio.summa.database.model.automaticbooking;

import java.util.List;

public interface PaymentBookingHelper {
    void calculateBookings(CounterBookingData.BookingHandler bookingHandler,
                           List<CounterBookingData.BookingHandler.BookingUnit> bookingUnits);
}
