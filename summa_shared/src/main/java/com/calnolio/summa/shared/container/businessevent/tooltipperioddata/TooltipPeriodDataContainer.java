/*
 * Keeps at most one tooltip text per Period in a serializable map. Passing null removes the entry,
 * so the map never stores null values. Callers read single tooltips or a read-only view, prune the
 * map to a list of periods, or move a tooltip from one period to another.
 */
package com.calnolio.summa.shared.container.businessevent.tooltipperioddata;

import com.calnolio.lisa.time.Period;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TooltipPeriodDataContainer implements Serializable {

    private final Map<Period, String> tooltipsByPeriod = new HashMap<>();

    public void setTooltip(Period period, String tooltip) {
        if (null == tooltip) {
            tooltipsByPeriod.remove(period);
        } else {
            tooltipsByPeriod.put(period, tooltip);
        }
    }

    public String getTooltip(Period period) {
        return tooltipsByPeriod.get(period);
    }

    public Map<Period, String> getPeriodToTooltipMap() {
        return Collections.unmodifiableMap(tooltipsByPeriod);
    }

    public boolean isEmpty() {
        return tooltipsByPeriod.isEmpty();
    }

    /**
     * Keeps only entries whose period the given list contains, so an empty list removes every
     * tooltip.
     */
    public void clearTooltipsNotInPeriods(List<Period> periods) {
        tooltipsByPeriod.keySet().removeIf(period -> !periods.contains(period));
    }

    /**
     * The order matters. If both periods are equal, the final removal wins and the tooltip is
     * gone. If the old period has no tooltip, the new period's tooltip is cleared too.
     */
    public void moveTooltip(Period previousPeriod, Period newPeriod) {
        setTooltip(newPeriod, getTooltip(previousPeriod));
        setTooltip(previousPeriod, null);
    }

}
