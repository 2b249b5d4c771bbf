/*
 * A span of booking periods with inclusive first and last ends, supporting overlap tests and
 * subtraction.
 */
package com.calnolio.summa.parser.util.datasource;

public interface BookingPeriodRange {
  BookingPeriod getFirstBookingPeriod();

  BookingPeriod getLastBookingPeriod();

  boolean intersects(BookingPeriodRange other);

  boolean contains(BookingPeriod bookingPeriod);

  BookingPeriodRange getIntersection(BookingPeriodRange other);
  BookingPeriodRange[] getMeButIntersection(BookingPeriodRange other);
}
