/*
 * Period granularities for web reports, mapped to and from the byte type of a Periodicity.
 */
package com.calnolio.summa.servlet.rest.webclient.container;

import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Periodicity;

import org.jetbrains.annotations.NotNull;

/**
 *  List of all possible period types
 */
public enum PeriodType {
  month,
  quarter,
  trimester,
  semester,
  year,
  ;

  @NotNull
  public static PeriodType mappedFrom(@NotNull Periodicity periodicity) {
    return mappedFrom(periodicity.getType());
  }

  @NotNull
  public static PeriodType mappedFrom(byte periodicityType) {
    // Type bytes 3 to 6 map to quarter through year. Every other byte, including 2, falls back to
    // month.
    switch (periodicityType) {
      case 3: return quarter;
      case 4: return trimester;
      case 5: return semester;
      case 6: return year;
      default: return month;
    }
  }

  @NotNull
  public static Periodicity toPeriodicity(@NotNull PeriodType periodType, @NotNull DeviantYear year) {
    // Inverse of mappedFrom: month yields type byte 2, so mappedFrom(toPeriodicity(p, y)) returns
    // p for each of the five constants.
    switch (periodType) {
      case year: return new Periodicity(year, (byte) 6);
      case semester: return new Periodicity(year, (byte) 5);
      case trimester: return new Periodicity(year, (byte) 4);
      case quarter: return new Periodicity(year, (byte) 3);
      default: return new Periodicity(year, (byte) 2);
    }
  }
}
