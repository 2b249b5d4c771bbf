/*
 * Describes a profit center with a non-null symbol and a row format id, which can be a reference
 * target and handles booking entries.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import java.util.Iterator;

import ln.base_data.other.Symbol;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;

public interface ProfitCenter extends QuoteDependentReferenceTarget<ProfitCenterReference>,
        BookingEntryOptimizationDetailHandler {

    @Override
    @NotNull
    Symbol getSymbol();

    @Override
    int getRowFormatID();
    
    @NotNull
    @Override
    default Iterator<ProfitCenter> getBottomLevelProfitCenterIterator() {
        // A profit center is its own only bottom-level profit center, so the iterator yields just
        // this one element.
        return IteratorUtil.getSingleIterator(this);
    }

}
