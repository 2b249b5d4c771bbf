/*
 * Models one fiscal period (year, period number, periods per year) as a one-element
 * BookingPeriodRange, and builds ranges from pairs of periods or from month ranges. Instances come
 * from a static cache keyed by all three numbers, so equal arguments return the same object, and
 * next and previous reuse cached instances. Ordering uses year then period and ignores the period
 * count, while equals and hashCode include it. Conversions to and from calendar months shift by
 * the fiscal start month.
 */
package com.calnolio.summa.parser.util.datasource;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.MonthRange;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.time.interval.MonthInterval;
import ln.base_data.time.point.Month;
import ln.base_util.FormatUtil;

import org.jetbrains.annotations.NotNull;

public class BookingPeriod implements Comparable, BookingPeriodRange {
  /**
   * Shared by all callers; entries are added and never removed.
   */
  private static Map<Integer, BookingPeriod> cache = new HashMap<Integer, BookingPeriod>();
  private int fiscalYear;
  private int period;
  private int maxPeriods;

  public static BookingPeriod create(int fiscalYear, int period, int maxPeriods) {
    // Packs the three numbers into one key, e.g. year 2023, period 5 and 12 periods give 20230512.
    Integer id = fiscalYear * 10000 + period * 100 + maxPeriods;
    BookingPeriod result = cache.get(id);
    if (result == null) {
      result = new BookingPeriod(fiscalYear, period, maxPeriods);
      cache.put(id, result);
    }
    return result;
  }

  /** @return the period itself if both are equal, otherwise a {@link BookingPeriodRangeImpl} */
  public static BookingPeriodRange create(BookingPeriod p1, BookingPeriod p2) {
    if (p1.equals(p2)) {
      return p1;
    }
    // Also reached when year and period match but the period counts differ, since equals above
    // compares the count too.
    if (p1.maxPeriods != p2.maxPeriods) throw new IllegalStateException("maxPeriods are not the same!");
    return new BookingPeriodRangeImpl(p1, p2);
  }

  public static BookingPeriodRange create(MonthRange range, int maxPeriods) {
    MonthInterval monthInterval = LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(range);
    Month start = monthInterval.getStart();
    Month end = monthInterval.getEnd();
    // Calendar year and month are used directly as fiscal year and period, with no start-month
    // shift.
    return create(create(start, maxPeriods), create(end, maxPeriods));
  }

  public static BookingPeriod create(Month month, int maxPeriods) {
    return create(month.getYear(),month.getMonth(),maxPeriods);
  }


  public static String toPersistent(BookingPeriod p) {
    return FormatUtil.right("0000" + p.getFiscalYear(), 4) + FormatUtil.right("00" + p.getPeriod(), 2);
  }

  private BookingPeriod(int fiscalYear, int period, int maxPeriods) {
    this.fiscalYear = fiscalYear;
    this.period = period;
    this.maxPeriods = maxPeriods;
  }

  @Override
  public BookingPeriod getFirstBookingPeriod() {
    return this;
  }

  @Override
  public BookingPeriod getLastBookingPeriod() {
    return this;
  }

  @Override
  public boolean intersects(BookingPeriodRange other) {
    return getIntersection(other) != null;
  }

  @Override
  public BookingPeriodRange getIntersection(BookingPeriodRange other) {
    // A single period overlaps another range only by lying inside it, so the intersection is
    // either this period or null.
    if (other.contains(this)) {
      return this;
    } else {
      return null;
    }
  }

  @Override
  public BookingPeriodRange[] getMeButIntersection(BookingPeriodRange other) {
    BookingPeriodRange intersection = getIntersection(other);
    if (intersection == null) {
      return new BookingPeriodRange[]{this};
    } else {
      return new BookingPeriodRange[0];
    }
  }

  @Override
  public boolean contains(BookingPeriod period) {
    return compareTo(period) == 0;
  }

  public int getFiscalYear() {
    return fiscalYear;
  }

  public int getPeriod() {
    return period;
  }

  BookingPeriod previous() {
    int newPeriod = period - 1;
    int newFiscalYear = fiscalYear;
    // Stepping back from period 1 wraps to the last period of the prior year, e.g. period 1 of
    // 2023 with 12 periods gives period 12 of 2022.
    if (newPeriod < 1) {
      newPeriod = maxPeriods;
      newFiscalYear--;
    }
    return BookingPeriod.create(newFiscalYear, newPeriod, maxPeriods);
  }

  public BookingPeriod next() {
    int newPeriod = period + 1;
    int newFiscalYear = fiscalYear;
    if (newPeriod > maxPeriods) {
      newPeriod = 1;
      newFiscalYear++;
    }
    return BookingPeriod.create(newFiscalYear, newPeriod, maxPeriods);
  }

  public static BookingPeriodRange toBookingPeriodRange(com.calnolio.lisa.time.Month month, int startMonth, int maxPeriods) {
    int fiscalYear = month.getYear();
    int period = month.getMonthOfYear();
    // Maps a calendar month to its fiscal period, e.g. start month 4 and February 2024 give 2 - 4
    // + 1 = -1, which wraps to period 11 of fiscal year 2023.
    if (startMonth != 1) {
      period = period - startMonth + 1;
      if (period <= 0) {
        period += 12;
        fiscalYear--;
      }
      if (period > 12) {
        period -= 12;
        fiscalYear++;
      }
    }
    BookingPeriod res = create(fiscalYear, period, maxPeriods);
    // With more than 12 periods, period 12 is widened to a range up to the last period, e.g. with
    // 16 periods it covers periods 12 to 16 of that year.
    if (maxPeriods > 12 && period == 12) {
      return create(res, create(fiscalYear, maxPeriods, maxPeriods));
    } else {
      return res;
    }
  }

  public com.calnolio.lisa.time.Month toMonth(int startMonth) {
    // Periods above 12 clamp to 12, then the start month shifts the value back to a calendar
    // month, e.g. period 11 with start month 4 gives 14, which wraps to February of the next year.
    int month = period > 12 ? 12 : period;
    int fiscalYear = this.fiscalYear;
    month = month + startMonth -1;
    if (month > 12) {
      month -= 12;
      fiscalYear++;
    } else if (month < 1) {
      month += 12;
      fiscalYear--;
    }
    return com.calnolio.lisa.time.Month.create(fiscalYear, month);
  }

  boolean isBefore(BookingPeriod other) {
    return compareTo(other) < 0;
  }

  boolean isAfter(BookingPeriod other) {
    return compareTo(other) > 0;
  }

  @Override
  public int compareTo(@NotNull Object o) {
    // Throws ClassCastException for anything but a BookingPeriod; the period count plays no part
    // in the result.
    BookingPeriod p = (BookingPeriod) o;
    if (fiscalYear != p.fiscalYear) {
      return fiscalYear - p.fiscalYear;
    } else {
      return period - p.period;
    }
  }

  @Override
  public final String toString() {
    return FormatUtil.right("00" + period, 2) + "." + fiscalYear;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Accepts any range, but only one whose first and last period both match this one in all three
    // numbers.
    if (!(o instanceof BookingPeriodRange)) return false;

    BookingPeriodRange that = (BookingPeriodRange) o;

    if (fiscalYear != that.getFirstBookingPeriod().fiscalYear) return false;
    if (period != that.getFirstBookingPeriod().period) return false;
    if (maxPeriods != that.getFirstBookingPeriod().maxPeriods) return false;


    if (fiscalYear != that.getLastBookingPeriod().fiscalYear) return false;
    if (period != that.getLastBookingPeriod().period) return false;
    if (maxPeriods != that.getLastBookingPeriod().maxPeriods) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = fiscalYear;
    result = 29 * result + period;
    result = 29 * result + maxPeriods;
    return result;
  }
}
