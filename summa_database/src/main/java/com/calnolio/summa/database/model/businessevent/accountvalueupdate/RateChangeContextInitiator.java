/*
 * Builds a RateChangeContext for one time level and currency conversion, forwards each recorded
 * average, end or year-to-date rate change to it, and exposes the filled context. isEmpty is true
 * only while none of the three kinds holds a change.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;

public final class RateChangeContextInitiator {

  private final RateChangeContext context;

  public RateChangeContextInitiator(TimeLevel timeLevel,
      CurrencyConversion currencyConversion) {
    this.context = new RateChangeContext(timeLevel, currencyConversion);
  }

  public void addAverageRateChange(Month month, double rate) {
    context.addAverage(month, rate);
  }

  public void addEndRateChange(Month month, double rate) {
    context.addEnd(month, rate);
  }

  public void addYearToDateRateChange(Month month, double rate) {
    context.addYearToDate(month, rate);
  }

  /**
   * Returns the same context the add methods fill, so changes added after this call still appear
   * in it.
   */
  public RateChangeContext getContext() {
    return context;
  }

  public boolean isEmpty() {
    return context.isAverageEmpty() && context.isEndAndYearToDateEmpty();
  }
}
