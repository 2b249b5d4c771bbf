/*
 * Tooltip context for a period: the type label is a fixed UI text, the content is the period's
 * name converted through Text.safeValueOf, and the period itself stays available through
 * getPeriod.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui;

import com.calnolio.lisa.time.Period;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

public class PeriodFormTooltipContext extends TooltipContext {
    private final Period period;

    public PeriodFormTooltipContext(Period period) {
        super((Data)UIText.DE("Periode:"), (Data)Text.safeValueOf(period.getName()));
        this.period = period;
    }

    public Period getPeriod() {
        return period;
    }

}
