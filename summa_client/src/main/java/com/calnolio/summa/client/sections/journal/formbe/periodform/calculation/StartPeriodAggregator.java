/*
 * Reads use the first month on its actual part for both the actual and the combined type; only the
 * plan type selects the planning part. Writes choose the side the same way, except the combined
 * type. For a combined write the context splits the period into actual and planning month ranges,
 * each passed to setRowValues with its own side flag.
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

/**
 * Aggregates a period based on the calculated values of its first assigned month.
 * <p>Note that updating the value will set the values of all assigned months.</p>
 */
public class StartPeriodAggregator implements PeriodAggregator {

  private PeriodFormBlockRow row;

  public StartPeriodAggregator(PeriodFormBlockRow row) {
    this.row = row;
  }

  @Override
  public FormValue getValue(FormClientValueContext context, Period period, byte periodType) {
    return row.getValue(context, period.getFirstMonth(), periodType != PeriodFormViewContext.PERIOD_TYPE_PLAN);
  }

  @Override
  public boolean setValue(FormClientValueContext context, Period period, byte periodType, double value) {
    // Non-short-circuit |= keeps writing the remaining months after one reports a change, and the
    // result is true if any write reported a change.
    boolean updated = false;

    if (periodType == PeriodFormViewContext.PERIOD_TYPE_ACTUAL) {
      Month[] actualMonths = period.toMonthRange().toArray();
      for (int i = 0; i < actualMonths.length; i++) {
        updated |= row.setValue(context, actualMonths[i], true, value);
      }
    } else if (periodType == PeriodFormViewContext.PERIOD_TYPE_BOTH) {
      MonthRange[] actualAndPlanning = context.getActualAndPlanningPart(period);
      // A combined write skips a part whose row editor is not a ValueEditor, while actual and plan
      // writes apply no such check.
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

  /**
   * Returns false for an empty month array, since no write is attempted.
   */
  private boolean setRowValues(FormValueContext context, PeriodFormBlockRow row, Month[] months, boolean actualPart, double value) {
    boolean updated = false;
    for (int i = 0; i < months.length; i++) {
      updated |= row.setValue(context, months[i], actualPart, value);
    }
    return updated;
  }

}
