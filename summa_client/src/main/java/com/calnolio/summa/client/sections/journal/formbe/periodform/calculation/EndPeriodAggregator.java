/*
 * Aggregates a period from one form row by reading only its last month, while a write copies the
 * same value into every month of the period. The period type picks the side of the row. Actual
 * reads and writes use the actual part, and plan uses the planning part. The combined type reads
 * the planning part of the last month. It writes the actual and planning month ranges that the
 * context splits the period into.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.calculation;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

public class EndPeriodAggregator implements PeriodAggregator {

  private PeriodFormBlockRow row;

  public EndPeriodAggregator(PeriodFormBlockRow row) {
    this.row = row;
  }

  @Override
  public FormValue getValue(FormClientValueContext context, Period period, byte periodType) {
    return row.getValue(context, period.getLastMonth(), periodType == PeriodFormViewContext.PERIOD_TYPE_ACTUAL);
  }

  @Override
  public boolean setValue(FormClientValueContext context, Period period, byte periodType, double value) {
    // Non-short-circuit |= keeps writing the remaining months after one reports a change, and the
    // result is true if any month changed.
    boolean updated = false;
    if (periodType == PeriodFormViewContext.PERIOD_TYPE_ACTUAL) {
      Month[] actualMonths = period.toMonthRange().toArray();
      for (int i = 0; i < actualMonths.length; i++) {
        updated |= row.setValue(context, actualMonths[i], true, value);
      }
    } else if (periodType == PeriodFormViewContext.PERIOD_TYPE_BOTH) {
      MonthRange[] actualAndPlanning = context.getActualAndPlanningPart(period);

      // Each part of a combined period is written only when the row's editor for that part is a
      // ValueEditor. A part whose editor is not a ValueEditor is left unchanged, while actual-only
      // writes make no such check.
      if (row.getPeriodColumnEditor(true) instanceof ValueEditor) {
        updated |= setRowValues(context, row, ((Period) actualAndPlanning[0]).toMonthRange().toArray(), true, value);
      }

      if (row.getPeriodColumnEditor(false) instanceof ValueEditor) {
        updated |= setRowValues(context, row, ((Period) actualAndPlanning[1]).toMonthRange().toArray(), false, value);
      }
    } else if (periodType == PeriodFormViewContext.PERIOD_TYPE_PLAN) {
      updated |= setRowValues(context, row, period.toMonthRange().toArray(), false, value);
    } else {
      throw new IllegalArgumentException("Unknown periodType: " + periodType);
    }
    return updated;
  }

  private boolean setRowValues(FormValueContext context, PeriodFormBlockRow row, Month[] months, boolean actualPart, double value) {
    boolean updated = false;
    for (int i = 0; i < months.length; i++) {
      updated |= row.setValue(context, months[i], actualPart, value);
    }
    return updated;
  }

}
