package com.calnolio.summa.client.sections.journal.formbe.periodform.calculation;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;

/**
 * Allows the calculation and updating of values of periods based on their assigned months.
 */
public interface PeriodAggregator {

  /**
   * Calculates the value of a period based on the calculated values of its assigned months.
   * @param context the view context
   * @param period the period
   * @param periodType actual, planning or a combination of both
   * @return the calculated value of the period
   */
  public FormValue getValue(FormClientValueContext context, Period period, byte periodType);

  /**
   * Updates the values of the assigned months of a period to a desired value.
   * @param context the view context
   * @param period the period
   * @param periodType whether the value is actual or planning
   * @param value the value to set
   * @return {@code true} if a value was updated, {@code false} otherwise
   */
  public boolean setValue(FormClientValueContext context, Period period, byte periodType, double value);

}
