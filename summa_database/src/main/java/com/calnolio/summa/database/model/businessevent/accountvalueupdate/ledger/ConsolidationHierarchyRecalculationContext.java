package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;

import java.util.Set;

/**
 * Context for recalculating the consolidation saldo switches of changed financial value holders.
 */
class ConsolidationHierarchyRecalculationContext extends AVUpdateEnhancer.Context {
    /**
     * The caller's set is stored as is and null is removed from it in place, so it must be mutable
     * and is changed for the caller too.
     */
    private final Set<FinancialValueHolder> holders;

    /**
     * Constructor.
     *
     * @param holders The holders that have changed for a consolidation
     *                area and thus require recalculation. Can
     *                contain null-references as those will be filtered.
     */
    ConsolidationHierarchyRecalculationContext(final Set<FinancialValueHolder> holders) {
        this.holders = holders;
        // From here on getHolders never yields null.
        this.holders.remove(null);
    }

    Set<FinancialValueHolder> getHolders() {
        return holders;
    }
}
