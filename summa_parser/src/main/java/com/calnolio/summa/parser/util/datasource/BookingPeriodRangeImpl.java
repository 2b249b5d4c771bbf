/*
 * Holds a span between two booking periods, stored in ascending order whatever order they are
 * passed in, and computes overlap and difference against other ranges. Results built through
 * BookingPeriod.create collapse to a single BookingPeriod when both ends coincide.
 */
package com.calnolio.summa.parser.util.datasource;

import java.util.ArrayList;
import java.util.List;

import ln.base_util.FormatUtil;

public class BookingPeriodRangeImpl implements BookingPeriodRange {
  private BookingPeriod a;
  private BookingPeriod b;

  BookingPeriodRangeImpl(BookingPeriod a, BookingPeriod b) {
    if (a.compareTo(b) < 0) {
      this.a = a;
      this.b = b;
    } else {
      this.a = b;
      this.b = a;
    }
  }

  @Override
  public BookingPeriod getFirstBookingPeriod() {
    return a;
  }

  @Override
  public BookingPeriod getLastBookingPeriod() {
    return b;
  }

  @Override
  public boolean intersects(BookingPeriodRange other) {
    return getIntersection(other) != null;
  }

  @Override
  public BookingPeriodRange getIntersection(BookingPeriodRange other) {
    // The overlap runs from the later start to the earlier end, e.g. 03-08.2023 and 06-11.2023
    // give periods 06 to 08 of 2023; a start after the end means no overlap.
    BookingPeriod aNew = this.getFirstBookingPeriod().isBefore(other.getFirstBookingPeriod())
        ? other.getFirstBookingPeriod()
        : this.getFirstBookingPeriod();
    BookingPeriod bNew = this.getLastBookingPeriod().isBefore(other.getLastBookingPeriod())
        ? this.getLastBookingPeriod()
        : other.getLastBookingPeriod();
    if (aNew.compareTo(bNew) <= 0) {
      return BookingPeriod.create(aNew, bNew);
    } else {
      return null;
    }
  }

  @Override
  public BookingPeriodRange[] getMeButIntersection(BookingPeriodRange other) {
    BookingPeriodRange intersection = getIntersection(other);
    if (intersection == null) {
      return new BookingPeriodRange[]{this};
    }
    List<BookingPeriodRange> others = new ArrayList<>();
    // At most two leftovers are built, the part before the overlap and the part after it, e.g.
    // 03-08.2023 minus 06-11.2023 leaves 03 to 05; previous and next keep the overlap itself out.
    if (this.getFirstBookingPeriod().isBefore(intersection.getFirstBookingPeriod())) {
      others.add(BookingPeriod.create(getFirstBookingPeriod(), intersection.getFirstBookingPeriod().previous()));
    }
    if (this.getLastBookingPeriod().isAfter(intersection.getLastBookingPeriod())) {
      others.add(BookingPeriod.create(intersection.getLastBookingPeriod().next(), getLastBookingPeriod()));
    }
    return others.toArray(new BookingPeriodRange[others.size()]);
  }


  @Override
  public boolean contains(BookingPeriod bookingPeriod) {
    return a.compareTo(bookingPeriod) <= 0 && b.compareTo(bookingPeriod) >= 0;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof BookingPeriodRange)) return false;

    BookingPeriodRange that = (BookingPeriodRange) o;

    if (!a.equals(that.getFirstBookingPeriod())) return false;
    if (!b.equals(that.getLastBookingPeriod())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int result = a.hashCode();
    result = 29 * result + b.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Within one year, only the first end's period number is printed before the hyphen; across
    // years, both ends print in full.
    if (a.getFiscalYear() == b.getFiscalYear()) {
      return FormatUtil.right("00" + a.getPeriod(),2) + "-" + b;
    } else {
      return a + "-" + b;
    }
  }
}
