/*
 * Limits period tooltips in a legal consolidation table to booking columns and leaves the tooltip
 * itself to the base class. Both the column type and the period for a column index come from the
 * business event context given at construction.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.summa.client.sections.journal.tooltipperioddata.TooltipPeriodDataSupport;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;

/**
 * Derivation of {@link TooltipPeriodDataSupport} for use with legal consolidation.
 * Only BOOKING columns are allowed to show a period tooltip.
 */
public final class LegalConsolidationTooltipSupport extends TooltipPeriodDataSupport {

    private final LegalConsolidationBEContext<? extends BusinessEventDataContainer> beContext;

    public LegalConsolidationTooltipSupport(final LegalConsolidationBEContext<? extends BusinessEventDataContainer> beContext) {
        this.beContext = beContext;
    }

    /**
     * For any non-booking column the passed format is returned unchanged, so no period tooltip
     * appears there.
     */
    @Override
    public LNCellFormat getTooltipFormat(LNCellFormat format, Object node, int columnIdx) {

        // only booking columns allow showing the period tooltip
        if(beContext.getColumnType(columnIdx) != LegalConsolidationBEContext.ColumnType.BOOKING) return format;

        return super.getTooltipFormat(format, node, columnIdx);
    }

    @Override
    protected Period getPeriodForColumn(int columnIdx) {
        return beContext.getPeriod(columnIdx);
    }

    /**
     * Uses the same booking test as getTooltipFormat, so the two checks agree on which columns
     * carry periods.
     */
    @Override
    protected boolean isPeriodColumn(int columnIdx) {
        return beContext.getColumnType(columnIdx) == LegalConsolidationBEContext.ColumnType.BOOKING;
    }
}
