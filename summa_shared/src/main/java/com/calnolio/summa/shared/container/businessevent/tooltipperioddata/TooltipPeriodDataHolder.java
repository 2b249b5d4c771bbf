package com.calnolio.summa.shared.container.businessevent.tooltipperioddata;

import com.calnolio.lisa.time.Period;

/**
 * This interface contains methods to implement if a class wants to have attached tooltips for different {@link com.calnolio.lisa.time.Period}s
 */
public interface TooltipPeriodDataHolder {
    /**
     * Attaches a tooltip text to the given period of this holder.
     */
    void setTooltip(Period period, String tooltip);

    String getTooltip(Period period);

}
