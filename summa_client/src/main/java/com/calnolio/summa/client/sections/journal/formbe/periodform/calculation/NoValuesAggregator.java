/*
 * Every read returns null and every write returns false, whatever context, period or type is
 * passed, and no row is touched.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.calculation;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;

public class NoValuesAggregator implements PeriodAggregator {

  @Override
  public FormValue getValue(FormClientValueContext context, Period period, byte periodType) {
    return null;
  }

  @Override
  public boolean setValue(FormClientValueContext context, Period period, byte periodType, double value) {
    return false;
  }

}
