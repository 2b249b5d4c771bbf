/*
 * Holds the settings of a time-series calculated position, which are just the chosen
 * TimeSeriesCalculationType; it never reports a validation error.
 */
package com.calnolio.summa.shared.container.calculatedposition;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.summa.shared.CalculatedPositionType;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class TimeSeriesCalculationDelegateContainer extends CalculationDelegateContainer {

    private TimeSeriesCalculationType timeSeriesCalculationType;

    public TimeSeriesCalculationDelegateContainer(TimeSeriesCalculationType timeSeriesCalculationType) {
        super(CalculatedPositionType.TIME_SERIES);
        this.timeSeriesCalculationType = timeSeriesCalculationType;
    }

    @Override
    public CalculationDelegateContainer createCopy() {
        // The copy refers to the same type object, so changes made to a UserDefinedCalculationType
        // through one container, such as its visible window, show in the copy as well.
        return new TimeSeriesCalculationDelegateContainer(this.timeSeriesCalculationType);
    }

    @Override
    public @NotNull UIText validate() {
        return UIText.NIL;
    }

    @Override
    public HelpID getHelpId() {
        return HelpID.create("SpecialCalculationDelegateContainer");
    }

    public TimeSeriesCalculationType getTimeSeriesCalculationType() {
        return timeSeriesCalculationType;
    }

    public void setTimeSeriesCalculationType(TimeSeriesCalculationType timeSeriesCalculationType) {
        this.timeSeriesCalculationType = timeSeriesCalculationType;
    }

}
