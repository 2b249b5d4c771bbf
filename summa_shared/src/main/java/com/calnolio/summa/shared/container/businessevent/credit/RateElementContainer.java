/*
 * Base type for elements that end at a given month and carry a byte code for the months in which a
 * rate is paid. It defines 28 METHOD_ codes, from METHOD_NONE = 1 through METHOD_EVERY_DECEMBER =
 * 28. Both payRateIn and getTextForRateType switch over exactly these values and throw
 * IllegalArgumentException for anything else. Subclasses supply copying, clearing and the reaction
 * to a change in currency decimal digits. The base keeps the end month and paying method, reports
 * changes from its setters and orders elements by end month.
 */
package com.calnolio.summa.shared.container.businessevent.credit;

import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.io.Serializable;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public abstract class RateElementContainer implements Serializable, Comparable<RateElementContainer> {
  public static final byte METHOD_NONE = 1;
  public static final byte METHOD_EVERY_MONTH = 2;
  /**
   * Each EVERY_N_MONTH code is N + 1. payRateIn and getTextForRateType both recover N by
   * subtracting 1, so renumbering these codes breaks both methods.
   */
  public static final byte METHOD_EVERY_2_MONTH = METHOD_EVERY_MONTH + 1;
  public static final byte METHOD_EVERY_3_MONTH = METHOD_EVERY_MONTH + 2;
  public static final byte METHOD_EVERY_4_MONTH = METHOD_EVERY_MONTH + 3;
  public static final byte METHOD_EVERY_5_MONTH = METHOD_EVERY_MONTH + 4;
  public static final byte METHOD_EVERY_6_MONTH = METHOD_EVERY_MONTH + 5;
  public static final byte METHOD_EVERY_7_MONTH = METHOD_EVERY_MONTH + 6;
  public static final byte METHOD_EVERY_8_MONTH = METHOD_EVERY_MONTH + 7;
  public static final byte METHOD_EVERY_9_MONTH = METHOD_EVERY_MONTH + 8;
  public static final byte METHOD_EVERY_10_MONTH = METHOD_EVERY_MONTH + 9;
  public static final byte METHOD_EVERY_11_MONTH = METHOD_EVERY_MONTH + 10;
  public static final byte METHOD_EVERY_12_MONTH = METHOD_EVERY_MONTH + 11;
  /**
   * The codes continue without gaps after METHOD_EVERY_12_MONTH (13): the three quarter positions
   * take 14 to 16 and the twelve calendar months take 17 to 28.
   */
  public static final byte METHOD_FIRST_MONTH_IN_QUARTER = METHOD_EVERY_MONTH + 12;
  public static final byte METHOD_SECOND_MONTH_IN_QUARTER = METHOD_EVERY_MONTH + 13;
  public static final byte METHOD_THIRD_MONTH_IN_QUARTER = METHOD_EVERY_MONTH + 14;
  public static final byte METHOD_EVERY_JANUARY = METHOD_EVERY_MONTH + 15;
  public static final byte METHOD_EVERY_FEBRUARY = METHOD_EVERY_MONTH + 16;
  public static final byte METHOD_EVERY_MARCH = METHOD_EVERY_MONTH + 17;
  public static final byte METHOD_EVERY_APRIL = METHOD_EVERY_MONTH + 18;
  public static final byte METHOD_EVERY_MAY = METHOD_EVERY_MONTH + 19;
  public static final byte METHOD_EVERY_JUNE = METHOD_EVERY_MONTH + 20;
  public static final byte METHOD_EVERY_JULY = METHOD_EVERY_MONTH + 21;
  public static final byte METHOD_EVERY_AUGUST = METHOD_EVERY_MONTH + 22;
  public static final byte METHOD_EVERY_SEPTEMBER = METHOD_EVERY_MONTH + 23;
  public static final byte METHOD_EVERY_OCTOBER = METHOD_EVERY_MONTH + 24;
  public static final byte METHOD_EVERY_NOVEMBER = METHOD_EVERY_MONTH + 25;
  public static final byte METHOD_EVERY_DECEMBER = METHOD_EVERY_MONTH + 26;

  private Month endMonth;
  /**
   * Holds one METHOD_ code. An out-of-range value is accepted here and rejected only later, by
   * payRateIn or getTextForRateType.
   */
  private byte ratePayingMethod;

  protected RateElementContainer(Month endMonth, byte interestPayingMethod) {
    this.endMonth = endMonth;
    this.ratePayingMethod = interestPayingMethod;
  }

  public Month getEndMonth() {
    return endMonth;
  }

  /**
   * Returns false without assigning when Util.equals reports the months equal, so the result tells
   * the caller whether the element changed; setRatePayingMethod follows the same contract using ==
   * on the byte.
   */
  public boolean setEndMonth(Month endMonth) {
    if (Util.equals(this.endMonth, endMonth)) {
      return false;
    }
    this.endMonth = endMonth;
    return true;
  }

  public byte getRatePayingMethod() {
    return ratePayingMethod;
  }

  public boolean setRatePayingMethod(byte ratePayingMethod) {
    if (this.ratePayingMethod == ratePayingMethod) {
      return false;
    }
    this.ratePayingMethod = ratePayingMethod;
    return true;
  }

  public abstract void transactionCurrencyDecimalDigitsChanged(final double simpleComponentValue, final TransactionCurrencyTreeDataNode defaultCurrency);

  /**
   * Answers whether a payment falls in thisMonth. startMonth anchors the counting only for the
   * every-N-months codes; the quarter and calendar-month codes look at thisMonth alone.
   */
  public boolean payRateIn(Month startMonth, Month thisMonth) {
    switch (ratePayingMethod) {
      case METHOD_NONE:
        return false;
      case METHOD_EVERY_MONTH:
        return true;
      case METHOD_EVERY_2_MONTH:
      case METHOD_EVERY_3_MONTH:
      case METHOD_EVERY_4_MONTH:
      case METHOD_EVERY_5_MONTH:
      case METHOD_EVERY_6_MONTH:
      case METHOD_EVERY_7_MONTH:
      case METHOD_EVERY_8_MONTH:
      case METHOD_EVERY_9_MONTH:
      case METHOD_EVERY_10_MONTH:
      case METHOD_EVERY_11_MONTH:
      case METHOD_EVERY_12_MONTH: {
        // Recovers N from the code; for example, METHOD_EVERY_6_MONTH (7) gives 6.
        int monthsBetween = ratePayingMethod - 1;
        // With d = thisMonth.subtract(startMonth), the result is true when d + 1 is a multiple of
        // N. For N = 6 that is d = 5, 11, 17.
        return (thisMonth.subtract(startMonth) + 1) % monthsBetween == 0;
      }
      case METHOD_FIRST_MONTH_IN_QUARTER:
        // Quarters are built from DeviantYear.calendarYear. The second position is found with
        // createMonth(1) on the quarter's first month, and the third is checked against the
        // quarter's last month.
        return thisMonth.toQuarter(DeviantYear.calendarYear).getFirstMonth().equals(thisMonth);
      case METHOD_SECOND_MONTH_IN_QUARTER:
        return thisMonth.toQuarter(DeviantYear.calendarYear).getFirstMonth().createMonth(1).equals(thisMonth);
      case METHOD_THIRD_MONTH_IN_QUARTER:
        return thisMonth.toQuarter(DeviantYear.calendarYear).getLastMonth().equals(thisMonth);
      // Calendar-month codes compare getMonthOfYear with 1 to 12. METHOD_EVERY_JANUARY (17) maps
      // to 1, and each following code maps to the next month.
      case METHOD_EVERY_JANUARY:
        return thisMonth.getMonthOfYear() == 1;
      case METHOD_EVERY_FEBRUARY:
        return thisMonth.getMonthOfYear() == 2;
      case METHOD_EVERY_MARCH:
        return thisMonth.getMonthOfYear() == 3;
      case METHOD_EVERY_APRIL:
        return thisMonth.getMonthOfYear() == 4;
      case METHOD_EVERY_MAY:
        return thisMonth.getMonthOfYear() == 5;
      case METHOD_EVERY_JUNE:
        return thisMonth.getMonthOfYear() == 6;
      case METHOD_EVERY_JULY:
        return thisMonth.getMonthOfYear() == 7;
      case METHOD_EVERY_AUGUST:
        return thisMonth.getMonthOfYear() == 8;
      case METHOD_EVERY_SEPTEMBER:
        return thisMonth.getMonthOfYear() == 9;
      case METHOD_EVERY_OCTOBER:
        return thisMonth.getMonthOfYear() == 10;
      case METHOD_EVERY_NOVEMBER:
        return thisMonth.getMonthOfYear() == 11;
      case METHOD_EVERY_DECEMBER:
        return thisMonth.getMonthOfYear() == 12;
      default:
        throw new IllegalArgumentException("unknown type " + ratePayingMethod);
    }
  }

  /**
   * Maps a METHOD_ code to its German display text. Being static, it can label a code before any
   * element exists, and it throws for the same out-of-range values as payRateIn.
   */
  @NotNull
  public static UIText getTextForRateType(byte ratePayingMethod) {
    switch (ratePayingMethod) {
      case METHOD_NONE:
        return (UIText.DE("nein"));
      case METHOD_EVERY_MONTH:
        return (UIText.DE("in jedem Monat"));
      case METHOD_EVERY_2_MONTH:
      case METHOD_EVERY_3_MONTH:
      case METHOD_EVERY_4_MONTH:
      case METHOD_EVERY_5_MONTH:
      case METHOD_EVERY_6_MONTH:
      case METHOD_EVERY_7_MONTH:
      case METHOD_EVERY_8_MONTH:
      case METHOD_EVERY_9_MONTH:
      case METHOD_EVERY_10_MONTH:
      case METHOD_EVERY_11_MONTH:
      case METHOD_EVERY_12_MONTH:
        // For example, METHOD_EVERY_4_MONTH (5) yields 4, which replaces the %1 placeholder in the
        // text.
        int monthsBetween = ratePayingMethod - 1;
        return ((UIText) (UIText.textDE("alle %1 Monate").param("%1", monthsBetween).build()));
      case METHOD_FIRST_MONTH_IN_QUARTER:
        return (UIText.DE("in jedem 1. Monat pro Quartal"));
      case METHOD_SECOND_MONTH_IN_QUARTER:
        return (UIText.DE("in jedem 2. Monat pro Quartal"));
      case METHOD_THIRD_MONTH_IN_QUARTER:
        return (UIText.DE("in jedem 3. Monat pro Quartal"));
      case METHOD_EVERY_JANUARY:
        return (UIText.DE("in jedem Januar"));
      case METHOD_EVERY_FEBRUARY:
        return (UIText.DE("in jedem Februar"));
      case METHOD_EVERY_MARCH:
        return (UIText.DE("in jedem März"));
      case METHOD_EVERY_APRIL:
        return (UIText.DE("in jedem April"));
      case METHOD_EVERY_MAY:
        return (UIText.DE("in jedem Mai"));
      case METHOD_EVERY_JUNE:
        return (UIText.DE("in jedem Juni"));
      case METHOD_EVERY_JULY:
        return (UIText.DE("in jedem Juli"));
      case METHOD_EVERY_AUGUST:
        return (UIText.DE("in jedem August"));
      case METHOD_EVERY_SEPTEMBER:
        return (UIText.DE("in jedem September"));
      case METHOD_EVERY_OCTOBER:
        return (UIText.DE("in jedem Oktober"));
      case METHOD_EVERY_NOVEMBER:
        return (UIText.DE("in jedem November"));
      case METHOD_EVERY_DECEMBER:
        return (UIText.DE("in jedem Dezember"));
      default:
        throw new IllegalArgumentException("unknown type " + ratePayingMethod);
    }
  }

  public abstract RateElementContainer createCopy();

  /**
   * Public reset that subclasses implement with an int method code. It is separate from the
   * protected byte overload below, which resets only the base fields.
   */
  public abstract void clear(Month endMonth, int defaultRatePayingMethod);

  /**
   * Inside a subclass, a byte argument selects this overload as the exact match, while an int
   * argument selects the abstract one above.
   */
  protected void clear(Month endMonth, byte defaultRatePayingMethod) {
    this.endMonth = endMonth;
    this.ratePayingMethod = defaultRatePayingMethod;
  }

  @Override
  public int compareTo(@NotNull RateElementContainer other) {
    // Orders by end month only, so elements ending in the same month compare as 0; a null end
    // month on this element throws NullPointerException.
    return getEndMonth().compareTo(other.getEndMonth());
  }
}
