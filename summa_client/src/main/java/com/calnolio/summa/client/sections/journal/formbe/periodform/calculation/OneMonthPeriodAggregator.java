/*
 * Maps a whole period to one month: the last month of the financial year that contains the
 * period's first day. Only that month of the row is read or written. The year's first month is
 * fetched from the view context's financial area on each call. A period that does not include that
 * month has no value, so reads give null and writes give false without changing anything. Only the
 * actual type uses the row's actual part; every other type, including the combined one, uses the
 * planning part.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.calculation;

import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;

public class OneMonthPeriodAggregator implements PeriodAggregator {

  private PeriodFormBlockRow row;
  private PeriodFormViewContext viewContext;

  public OneMonthPeriodAggregator(PeriodFormBlockRow row, PeriodFormViewContext viewContext) {
    this.row = row;
    this.viewContext = viewContext;
  }

  /**
   * Converts the period's first day into a year that begins at the given month and takes that
   * year's last month.
   */
  private Month getFinancialYearEndMonth(Period period, int firstMonthOfFinancialYear) {
    return period.getFirstDay().toYear(DeviantYear.getDeviantYear(firstMonthOfFinancialYear)).getLastMonth();
  }

  @Override
  public FormValue getValue(FormClientValueContext context, Period period, byte periodType) {
    Month financialYearEndMonth = getFinancialYearEndMonth(period, viewContext.getFinancialArea().getFirstMonthOfFinancialYear());
    if (!period.contains(financialYearEndMonth)) {
      return null;
    }
    if (periodType == PeriodFormViewContext.PERIOD_TYPE_ACTUAL) {
      return row.getValue(context, financialYearEndMonth, true);
    } else {
      return row.getValue(context, financialYearEndMonth, false);
    }
  }

  @Override
  public boolean setValue(FormClientValueContext context, Period period, byte periodType, double value) {
    Month financialYearEndMonth = getFinancialYearEndMonth(period, viewContext.getFinancialArea().getFirstMonthOfFinancialYear());
    if (!period.contains(financialYearEndMonth)) {
      return false;
    }
    if (periodType == PeriodFormViewContext.PERIOD_TYPE_ACTUAL) {
      return row.setValue(context, financialYearEndMonth, true, value);
    } else {
      return row.setValue(context, financialYearEndMonth, false, value);
    }
  }
}
