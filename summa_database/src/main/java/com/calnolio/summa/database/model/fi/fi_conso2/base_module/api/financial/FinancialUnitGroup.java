/*
 * Describes a group of financial units that can act as a target of organisation element references
 * and supports value-caching activation and booking-entry handling.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import java.util.Iterator;

import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;

public interface FinancialUnitGroup extends QuoteDependentReferenceTarget<OrganisationElementReference>,
        ValueCachingActivatable, BookingEntryOptimizationDetailHandler {

    @Override
    @NotNull
    default Iterator<ProfitCenter> getBottomLevelProfitCenterIterator() {
        // Takes the bottom-level value holders and keeps only those that are ProfitCenters, then
        // casts each of them. The filter must come before the unwrap so the cast cannot fail: a
        // leaf that is not a ProfitCenter is skipped, not returned.
        Iterator<FinancialValueHolder> bottomLevelFinancialValueIterator = getBottomLevelChildrenIterator();
        bottomLevelFinancialValueIterator = IteratorUtil
                .getFilterIterator(bottomLevelFinancialValueIterator, fvh -> fvh instanceof ProfitCenter);
        return new IteratorUtil.UnwrapIterator<ProfitCenter, FinancialValueHolder>(bottomLevelFinancialValueIterator) {
            @Override
            public ProfitCenter unwrap(FinancialValueHolder element) {
                return (ProfitCenter)element;
            }
        };
    }
}
