/*
 * Marks the time-series calculation named "number of months". Any two instances are equal and hash
 * to 1, so the class itself is the whole identity.
 */
package com.calnolio.summa.shared.container.calculatedposition;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

public class MonthsInYearCalculationType extends TimeSeriesCalculationType {

    @Override
    public @NotNull UIName getName() {
        return UIName.DE("Anzahl Monate");
    }

    public String getPersistentClassName() {
        return "com.calnolio.summa.database.model.financial.calculated.specialcalculation.PersistentMonthsInYearCalculationType";
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MonthsInYearCalculationType;
    }

}
