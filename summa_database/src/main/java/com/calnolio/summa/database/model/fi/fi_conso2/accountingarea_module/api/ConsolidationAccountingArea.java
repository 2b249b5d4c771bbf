/*
 * Extends an accounting area with an optional consolidation circle and a check for consolidation
 * business events.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api;

import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ConsolidationAccountingArea extends AccountingArea {
    /**
     * This may return null, and setConsolidationCircle also accepts null.
     */
    @Nullable
    ConsolidationCircle getConsolidationCircle();

    /**
     * This narrows the identifiable view to AccountingAreaTreeDataNode.
     */
    @NotNull
    @Override
    AccountingAreaTreeDataNode createIdentifiableView();

    boolean hasConsolidationBusinessEvents();

    void setConsolidationCircle(@Nullable ConsolidationCircle consolidationCircle);
}
