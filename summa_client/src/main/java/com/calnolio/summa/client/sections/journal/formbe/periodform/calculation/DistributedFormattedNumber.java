/*
 * Wraps another FormattedNumber's long value, decimals and zero display, and adds a list of
 * per-position values, their periodicity and an aggregator class. All three are stored exactly as
 * passed in.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.calculation;

import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.util.FormattedNumber;

import java.util.List;

public class DistributedFormattedNumber extends FormattedNumber {

  private List values;
  private Periodicity periodicity;
  private Class aggregatorClass;

  public DistributedFormattedNumber(FormattedNumber val,
      List values, Periodicity periodicity, Class aggregatorClass) {
    super(val.longValue(), val.getDecimals(), val.isShowZero());
    this.values = values;
    this.periodicity = periodicity;
    this.aggregatorClass = aggregatorClass;
  }

  /**
   * Casts the element at pos to Double, so each entry must be a Double or null, and pos must lie
   * within the list's bounds.
   */
  public Double getValue(int pos) {
    return (Double) values.get(pos);
  }

  public Periodicity getPeriodicity() {
    return periodicity;
  }

  public Class getAggregatorClass() {
    return aggregatorClass;
  }

}
