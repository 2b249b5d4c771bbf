/*
 * Consolidation entry row backed by an extended value-entry container. It takes the row format
 * type and its index in the parent as arguments. Tooltips per period are read from and written to
 * the container, so they live with the data rather than with the node.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.entry;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ExtendedConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.tooltipperioddata.TooltipPeriodDataHolder;

/**
 * This class represents an account -- being disaggregated with a partner and/or with a transaction type --
 * and the corresponding values.
 */
public final class ExtendedConsolidationEntryNode
        extends ConsolidationEntryNode<ExtendedConsolidationValueEntryContainer> implements TooltipPeriodDataHolder {

    public ExtendedConsolidationEntryNode(ExtendedConsolidationValueEntryContainer container,
                                          ConsolidationEntryNode.RowFormatType rowFormatType,
                                          int entryIndexInParent) {
        // All three arguments pass unchanged to ConsolidationEntryNode, which holds the container
        // returned by getContainer.
        super(container, rowFormatType, entryIndexInParent);
    }

    @Override
    public String getTooltip(Period period) {
        return getContainer().getTooltip(period);
    }

    @Override
    public void setTooltip(Period period, String tooltip) {
        // Writes through to the container, so any later node built on the same container sees the
        // tooltip.
        getContainer().setTooltip(period, tooltip);
    }
}
