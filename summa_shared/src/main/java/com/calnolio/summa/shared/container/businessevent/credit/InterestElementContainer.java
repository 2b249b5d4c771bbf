/*
 * Holds one interest percentage together with the month at which it ends, so a list of these can
 * describe interest that changes over time. The setters report whether anything changed, and
 * instances sort by end month alone. getDefaultContainer and clear both produce a zero percentage
 * built with identical constructor arguments.
 */
package com.calnolio.summa.shared.container.businessevent.credit;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.PercentageNumber;

import java.io.Serializable;

import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class InterestElementContainer implements Serializable, Comparable<InterestElementContainer> {
  private Month endMonth;
  private PercentageNumber interestInPercent;

  public static InterestElementContainer getDefaultContainer(Month endMonth) {
    return new InterestElementContainer(endMonth, new PercentageNumber(0., 5, true));
  }

  public InterestElementContainer(Month endMonth, PercentageNumber interestInPercent) {
    this.endMonth = endMonth;
    this.interestInPercent = interestInPercent;
  }

  public Month getEndMonth() {
    return endMonth;
  }

  /**
   * Returns false and leaves the field untouched when Util.equals finds the months equal, so
   * callers can use the result as a changed flag.
   */
  public boolean setEndMonth(Month endMonth) {
    if (Util.equals(this.endMonth, endMonth)) {
      return false;
    }
    this.endMonth = endMonth;
    return true;
  }

  public PercentageNumber getInterestInPercent() {
    return interestInPercent;
  }

  public boolean setInterestInPercent(PercentageNumber interestInPercent) {
    if (Util.equals(this.interestInPercent, interestInPercent)) {
      return false;
    }
    this.interestInPercent = interestInPercent;
    return true;
  }

  /**
   * The copy shares the end month reference, while the percentage is rebuilt through createClone
   * from its current double value.
   */
  public InterestElementContainer createCopy() {
    return new InterestElementContainer(endMonth, (PercentageNumber) interestInPercent.createClone(interestInPercent.doubleValue()));
  }

  public void clear(Month endMonth) {
    this.endMonth = endMonth;
    this.interestInPercent = new PercentageNumber(0., 5, true);
  }

  @Override
  public int compareTo(@NotNull InterestElementContainer other) {
    // Only end months are compared, so two elements ending in the same month compare as 0 whatever
    // their percentages; a null end month on this element throws NullPointerException.
    return getEndMonth().compareTo(other.getEndMonth());
  }
}
