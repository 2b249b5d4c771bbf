/*
 * Consolidation entry row for a quote value entry. Its row format type is always PAINT_IN_BLACK.
 * Tooltips per period are delegated to the container.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.entry;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.QuoteConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.tooltipperioddata.TooltipPeriodDataHolder;

/**
 * Entry node for a quote consolidation value entry, painted in black and holding tooltips per period.
 */
@SuppressWarnings("WeakerAccess")
public final class QuoteConsolidationEntryNode
        extends ConsolidationEntryNode<QuoteConsolidationValueEntryContainer> implements TooltipPeriodDataHolder {

    public QuoteConsolidationEntryNode(QuoteConsolidationValueEntryContainer container, int entryIndexInParent) {
        // Unlike ExtendedConsolidationEntryNode, the row format type is not a constructor
        // argument, so every quote entry uses PAINT_IN_BLACK.
        super(container, RowFormatType.PAINT_IN_BLACK, entryIndexInParent);
    }

    @Override
    public String getTooltip(Period period) {
        // Reads from the container, so the tooltip survives rebuilding the node from the same
        // container.
        return getContainer().getTooltip(period);
    }

    @Override
    public void setTooltip(Period period, String tooltip) {
        getContainer().setTooltip(period, tooltip);
    }
}
