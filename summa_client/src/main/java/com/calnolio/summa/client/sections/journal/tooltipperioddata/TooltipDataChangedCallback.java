/*
 * Receives the holder/period pairs whose comment was set, changed or removed, one batch per call.
 */
package com.calnolio.summa.client.sections.journal.tooltipperioddata;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.shared.container.businessevent.tooltipperioddata.TooltipPeriodDataHolder;

import java.util.List;

import ln.base_util.Tuple;

public interface TooltipDataChangedCallback {

    void cellTooltipChanged(List<Tuple<TooltipPeriodDataHolder, Period>> changes);
}
