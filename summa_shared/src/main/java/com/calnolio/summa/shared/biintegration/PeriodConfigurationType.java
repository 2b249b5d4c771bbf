/*
 * Period configuration kinds: all periods, selected data levels, or one selected period.
 */
package com.calnolio.summa.shared.biintegration;

public enum PeriodConfigurationType {

  ALL, SELECTED_DATALEVEL, SELECTED_PERIOD;

}
