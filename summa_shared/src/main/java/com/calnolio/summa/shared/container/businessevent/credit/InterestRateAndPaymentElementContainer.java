/*
 * Holds an interest rate, the month it ends and a byte code for the months in which interest is
 * paid, using the METHOD_ codes defined in RateElementContainer. payRateIn turns that code into a
 * yes/no answer for a given month relative to a start month. It repeats the rules of
 * RateElementContainer.payRateIn in a class that does not extend it, so a change to one must be
 * mirrored in the other. The setters return whether the value changed, copies rebuild the rate,
 * and ordering is by end month alone.
 */
package com.calnolio.summa.shared.container.businessevent.credit;

import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.PercentageNumber;

import java.io.Serializable;

import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class InterestRateAndPaymentElementContainer implements Serializable, Comparable<InterestRateAndPaymentElementContainer> {
  private Month endMonth;
  private PercentageNumber interestRate;
  /**
   * One of the RateElementContainer METHOD_ codes, 1 to 28; any other value makes payRateIn throw.
   */
  private byte interestPayingMethod;

  /**
   * Starts with a zero rate and payment in every month; clear resets an existing element to the
   * same state.
   */
  public static InterestRateAndPaymentElementContainer getDefaultContainer(Month endMonth) {
    return new InterestRateAndPaymentElementContainer(endMonth, new PercentageNumber(0., 4, true), RateElementContainer.METHOD_EVERY_MONTH);
  }

  public InterestRateAndPaymentElementContainer(Month endMonth, PercentageNumber interestRate, byte interestPayingMethod) {
    this.endMonth = endMonth;
    this.interestRate = interestRate;
    this.interestPayingMethod = interestPayingMethod;
  }

  public Month getEndMonth() {
    return endMonth;
  }

  public boolean setEndMonth(Month endMonth) {
    if (Util.equals(this.endMonth, endMonth)) {
      return false;
    }
    this.endMonth = endMonth;
    return true;
  }

  public PercentageNumber getInterestRate() {
    return interestRate;
  }

  public boolean setInterestRate(PercentageNumber interestRate) {
    if (Util.equals(this.interestRate, interestRate)) {
      return false;
    }
    this.interestRate = interestRate;
    return true;
  }

  public byte getInterestPayingMethod() {
    return interestPayingMethod;
  }

  /**
   * Uses a plain == comparison on the byte and does no range check, so an invalid code is only
   * detected when payRateIn runs.
   */
  public boolean setInterestPayingMethod(byte interestPayingMethod) {
    if (this.interestPayingMethod == interestPayingMethod) {
      return false;
    }
    this.interestPayingMethod = interestPayingMethod;
    return true;
  }

  /**
   * Shares the end month reference, rebuilds the rate via createClone from its double value and
   * copies the paying-method byte by value.
   */
  public InterestRateAndPaymentElementContainer createCopy() {
    return new InterestRateAndPaymentElementContainer(endMonth, (PercentageNumber) interestRate.createClone(interestRate.doubleValue()), interestPayingMethod);
  }

  public void clear(Month endMonth) {
    this.endMonth = endMonth;
    this.interestRate = new PercentageNumber(0., 4, true);
    this.interestPayingMethod = RateElementContainer.METHOD_EVERY_MONTH;
  }

  @Override
  public int compareTo(@NotNull InterestRateAndPaymentElementContainer other) {
    return getEndMonth().compareTo(other.getEndMonth());
  }

  /**
   * Decides whether interest is paid in thisMonth. Only the every-N-months codes use startMonth;
   * the quarter and named-month codes look at thisMonth alone.
   */
  public boolean payRateIn(Month startMonth, Month thisMonth) {
    switch (interestPayingMethod) {
      case RateElementContainer.METHOD_NONE:
        return false;
      case RateElementContainer.METHOD_EVERY_MONTH:
        return true;
      case RateElementContainer.METHOD_EVERY_2_MONTH:
      case RateElementContainer.METHOD_EVERY_3_MONTH:
      case RateElementContainer.METHOD_EVERY_4_MONTH:
      case RateElementContainer.METHOD_EVERY_5_MONTH:
      case RateElementContainer.METHOD_EVERY_6_MONTH:
      case RateElementContainer.METHOD_EVERY_7_MONTH:
      case RateElementContainer.METHOD_EVERY_8_MONTH:
      case RateElementContainer.METHOD_EVERY_9_MONTH:
      case RateElementContainer.METHOD_EVERY_10_MONTH:
      case RateElementContainer.METHOD_EVERY_11_MONTH:
      case RateElementContainer.METHOD_EVERY_12_MONTH: {
        // Each EVERY_N code equals N + 1, so subtracting 1 gives N; for example,
        // METHOD_EVERY_3_MONTH (4) gives 3.
        int monthsBetween = interestPayingMethod - 1;
        // With d = thisMonth.subtract(startMonth), payment falls where d + 1 is a multiple of N.
        // For N = 3 that is d = 2, 5, 8, so d = 0 gives false.
        return (thisMonth.subtract(startMonth) + 1) % monthsBetween == 0;
      }
      case RateElementContainer.METHOD_FIRST_MONTH_IN_QUARTER:
        // Quarters come from DeviantYear.calendarYear; the result is true only when thisMonth is
        // its quarter's first month.
        return thisMonth.toQuarter(DeviantYear.calendarYear).getFirstMonth().equals(thisMonth);
      case RateElementContainer.METHOD_SECOND_MONTH_IN_QUARTER:
        // The middle month is found by createMonth(1) on the quarter's first month and compared
        // with equals.
        return thisMonth.toQuarter(DeviantYear.calendarYear).getFirstMonth().createMonth(1).equals(thisMonth);
      case RateElementContainer.METHOD_THIRD_MONTH_IN_QUARTER:
        return thisMonth.toQuarter(DeviantYear.calendarYear).getLastMonth().equals(thisMonth);
      case RateElementContainer.METHOD_EVERY_JANUARY:
        return thisMonth.getMonthOfYear() == 1;
      case RateElementContainer.METHOD_EVERY_FEBRUARY:
        return thisMonth.getMonthOfYear() == 2;
      case RateElementContainer.METHOD_EVERY_MARCH:
        return thisMonth.getMonthOfYear() == 3;
      case RateElementContainer.METHOD_EVERY_APRIL:
        return thisMonth.getMonthOfYear() == 4;
      case RateElementContainer.METHOD_EVERY_MAY:
        return thisMonth.getMonthOfYear() == 5;
      case RateElementContainer.METHOD_EVERY_JUNE:
        return thisMonth.getMonthOfYear() == 6;
      case RateElementContainer.METHOD_EVERY_JULY:
        return thisMonth.getMonthOfYear() == 7;
      case RateElementContainer.METHOD_EVERY_AUGUST:
        return thisMonth.getMonthOfYear() == 8;
      case RateElementContainer.METHOD_EVERY_SEPTEMBER:
        return thisMonth.getMonthOfYear() == 9;
      case RateElementContainer.METHOD_EVERY_OCTOBER:
        return thisMonth.getMonthOfYear() == 10;
      case RateElementContainer.METHOD_EVERY_NOVEMBER:
        return thisMonth.getMonthOfYear() == 11;
      case RateElementContainer.METHOD_EVERY_DECEMBER:
        return thisMonth.getMonthOfYear() == 12;
      default:
        throw new IllegalArgumentException("unknown type " + interestPayingMethod);
    }
  }
}
