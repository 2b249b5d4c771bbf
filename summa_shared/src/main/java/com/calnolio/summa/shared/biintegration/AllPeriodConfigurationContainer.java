/*
 * Period configuration with no fields of its own, whose type is ALL.
 */
package com.calnolio.summa.shared.biintegration;

public class AllPeriodConfigurationContainer implements PeriodConfigurationContainer {


    @Override
    public PeriodConfigurationType getType() {
        return PeriodConfigurationType.ALL;
    }
}
