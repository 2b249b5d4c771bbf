/*
 * Computes a period's value as an average of monthly values from one row, weighted by a second
 * row's values for the same months when such weights exist. A write copies the value to every
 * month. Each read fills a fresh Accumulator month by month with the value, its weight and, on
 * actual months only, a fallback from an optional dependent row. The combined type feeds the
 * actual and planning parts into one accumulator, so the average spans both. Formatting flags are
 * merged from the values seen, and the percentage flag falls back to the constructor default when
 * no value decided it.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.calculation;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.dependent.DependentPeriodFormResultRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

public class PercentagePeriodAggregator implements PeriodAggregator {

  /**
   * Running totals for a single read, never shared between calls: sum and count give the plain
   * mean, and weightedSum and weightSum give the weighted mean.
   */
  private static class Accumulator {

    private int count;
    private double sum;
    private double weightedSum;
    private double weightSum;

    private int decimals = 4;
    private boolean invalid = false;
    private PercentageType percentageType = PercentageType.UNDEFINED;
    private boolean showZero = false;

    Accumulator() {
      this.count = 0;
      this.sum = 0;
      this.weightedSum = 0;
      this.weightSum = 0;
    }

    public void addValue(FormValue value, FormValue weight, FormValue dependentRowValue) {
      if (value != null && !value.isUndefined()) {
        // A missing or undefined weight counts as 0. The value still enters the plain sum and
        // count but adds nothing to the weighted totals, so once any weight is non-zero it drops
        // out of the average.
        if (weight == null || weight.isUndefined()) {
          accumulateWeighted(value.getValue(), 0);
        } else {
          accumulateWeighted(value.getValue(), weight.getValue());
        }
        // Decimals come from the last defined value, while invalid and showZero stay true once any
        // value sets them.
        this.decimals = value.getDecimals();
        this.invalid |= value.isInvalid();
        this.showZero |= value.isShowZero();
        // Once any value is a percentage the type stays IS_PERCENTAGE; otherwise the first defined
        // value turns UNDEFINED into IS_NOT_PERCENTAGE.
        this.percentageType = percentageType == PercentageType.IS_PERCENTAGE || value.isPercentage()
            ? PercentageType.IS_PERCENTAGE : PercentageType.IS_NOT_PERCENTAGE;
      } else if (dependentRowValue != null) {
        accumulateUnweighted(dependentRowValue.getValue());
      }
    }

    private void accumulateWeighted(double value, double weight) {
      this.count++;
      this.sum += value;
      this.weightedSum += value * weight;
      this.weightSum += weight;
    }

    private void accumulateUnweighted(double dependendRowValue) {
      this.count++;
      this.weightedSum += dependendRowValue;
    }

    /**
     * Example: values 10 and 20 with weights 1 and 3 give (10 + 60) / 4 = 17.5. When the weights
     * sum to 0 it is sum / count, here 15. With nothing accumulated it is 0.0 / 0, which is NaN in
     * Java double arithmetic.
     */
    public double getAverage() {
      return isWeightedAverageCalculatable()
          ? this.weightedSum / this.weightSum
          : this.sum / this.count;
    }

    public boolean isWeightedAverageCalculatable() {
      return this.weightSum != 0;
    }

    public int getDecimals() {
      return decimals;
    }

    public boolean isInvalid() {
      return invalid;
    }

    public boolean isShowZero() {
      return showZero;
    }

    public PercentageType getPercentageType() {
      return percentageType;
    }

  }

  /**
   * actualRow supplies the averaged values and is the only row written; planningRow, which may be
   * null, supplies the weights.
   */
  private final PeriodFormBlockRow actualRow, planningRow;
  /**
   * Null when built with the three-argument constructor, so no fallback values are read.
   */
  private final DependentPeriodFormResultRow dependentRow;
  private final boolean defaultIsPercentage;

  public PercentagePeriodAggregator(PeriodFormBlockRow actualRow, PeriodFormBlockRow planningRow, boolean defaultIsPercentage) {
    this.actualRow = actualRow;
    this.planningRow = planningRow;
    this.dependentRow = null;
    this.defaultIsPercentage = defaultIsPercentage;
  }

  public PercentagePeriodAggregator(PeriodFormBlockRow actualRow, PeriodFormBlockRow planningRow, DependentPeriodFormResultRow dependentRow,
      boolean defaultIsPercentage) {
    this.actualRow = actualRow;
    this.planningRow = planningRow;
    this.dependentRow = dependentRow;
    this.defaultIsPercentage = defaultIsPercentage;
  }

  @Override
  public FormValue getValue(FormClientValueContext context, Period period, byte periodType) {
    if (periodType == PeriodFormViewContext.PERIOD_TYPE_ACTUAL) {
      Accumulator accumulator = new Accumulator();
      addPeriodValues(accumulator, context, period, true);

      return new FormValue(accumulator.getAverage(), accumulator.getDecimals(), accumulator.getPercentageType().resolve(this.defaultIsPercentage),
          accumulator.isShowZero(), accumulator.isInvalid());
    } else if (periodType == PeriodFormViewContext.PERIOD_TYPE_BOTH) {
      MonthRange[] actualAndPlanning = context.getActualAndPlanningPart(period);
      Accumulator accumulator = new Accumulator();
      addPeriodValues(accumulator, context, actualAndPlanning[0], true);
      addPeriodValues(accumulator, context, actualAndPlanning[1], false);

      return new FormValue(accumulator.getAverage(), accumulator.getDecimals(), accumulator.getPercentageType().resolve(this.defaultIsPercentage),
          accumulator.isShowZero(), accumulator.isInvalid());
    } else if (periodType == PeriodFormViewContext.PERIOD_TYPE_PLAN) {
      Accumulator accumulator = new Accumulator();
      addPeriodValues(accumulator, context, period, false);

      return new FormValue(accumulator.getAverage(), accumulator.getDecimals(), accumulator.getPercentageType().resolve(this.defaultIsPercentage),
          accumulator.isShowZero(), accumulator.isInvalid());

    } else {
      throw new IllegalArgumentException("Unknown periodType: " + periodType);
    }
  }

  @Override
  public boolean setValue(FormClientValueContext context, Period period, byte periodType, double value) {
    // Writes go only to actualRow, never to planningRow or dependentRow, with the same value in
    // each month. Non-short-circuit |= keeps writing after a change and reports whether any month
    // changed.
    boolean updated = false;
    if (periodType == PeriodFormViewContext.PERIOD_TYPE_ACTUAL) {
      Month[] actualMonths = period.toMonthRange().toArray();
      for (int i = 0; i < actualMonths.length; i++) {
        updated |= actualRow.setValue(context, actualMonths[i], true, value);
      }
    } else if (periodType == PeriodFormViewContext.PERIOD_TYPE_BOTH) {
      MonthRange[] actualAndPlanning = context.getActualAndPlanningPart(period);
      // For the combined type, both checks read actualRow's editors, and a part is written only
      // when its editor is a ValueEditor.
      if (actualRow.getPeriodColumnEditor(true) instanceof ValueEditor) {
        Month[] actualMonths = ((Period) actualAndPlanning[0]).toMonthRange().toArray();
        for (int i = 0; i < actualMonths.length; i++) {
          updated |= actualRow.setValue(context, actualMonths[i], true, value);
        }
      }
      if (actualRow.getPeriodColumnEditor(false) instanceof ValueEditor) {
        Month[] planningMonths = ((Period) actualAndPlanning[1]).toMonthRange().toArray();
        for (int i = 0; i < planningMonths.length; i++) {
          updated |= actualRow.setValue(context, planningMonths[i], false, value);
        }
      }
    } else if (periodType == PeriodFormViewContext.PERIOD_TYPE_PLAN) {
      Month[] planningMonths = period.toMonthRange().toArray();
      for (int i = 0; i < planningMonths.length; i++) {
        updated |= actualRow.setValue(context, planningMonths[i], false, value);
      }
    } else {
      throw new IllegalArgumentException("Unknown periodType: " + periodType);
    }
    return updated;
  }

  private void addPeriodValues(Accumulator accumulator, FormValueContext context, Period period, boolean isActual) {
    Month[] actualMonths = period.toMonthRange().toArray();
    for (int i = 0; i < actualMonths.length; i++) {
      FormValue aggValue = this.actualRow.getValue(context, actualMonths[i], isActual);
      // The weight is read for the same month and side as the value. The dependent row is read on
      // its actual side and only for actual months.
      FormValue weightValue = this.planningRow != null ? this.planningRow.getValue(context, actualMonths[i], isActual) : null;
      FormValue dependentValue = this.dependentRow != null && isActual ? this.dependentRow.getValue(context, actualMonths[i], true)
          : null;
      accumulator.addValue(aggValue, weightValue, dependentValue);
    }
  }

  private enum PercentageType {

    UNDEFINED,
    IS_PERCENTAGE,
    IS_NOT_PERCENTAGE;

    /**
     * UNDEFINED, reached only when no defined value was seen, resolves to the constructor's
     * default.
     */
    private boolean resolve(boolean defaultIsPercentage) {
      switch (this) {
        case UNDEFINED:
          return defaultIsPercentage;
        case IS_PERCENTAGE:
          return true;
        case IS_NOT_PERCENTAGE:
          return false;
        default:
          throw new IllegalArgumentException("unknown type " + this);
      }
    }
  }
}
