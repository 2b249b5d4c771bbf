/*
 * Period configuration holding one selected period, which is given at construction or set later.
 * Its type is SELECTED_PERIOD.
 */
package com.calnolio.summa.shared.biintegration;

import com.calnolio.lisa.time.Period;

public class SelectedPeriodConfigurationContainer implements PeriodConfigurationContainer {

  private Period period;

  public SelectedPeriodConfigurationContainer(Period period) {
    this.period = period;
  }

  /**
   * The period stays null until setPeriod is called.
   */
  public SelectedPeriodConfigurationContainer() {
  }

  public Period getPeriod() {
    return period;
  }

  public void setPeriod(Period period) {
    this.period = period;
  }

  @Override
  public PeriodConfigurationType getType() {
    return PeriodConfigurationType.SELECTED_PERIOD;
  }
}
