/*
 * Ties a financial dimension subset to a consolidatable hierarchy. The hierarchy is created once
 * with this dimension as owner, and getLNOLAPHierarchy returns that same instance on every call.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.dimension;

import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionSubset;

public class LNOLAPConsolidatableDimension extends LNOLAPDimension
{

    private final LNOLAPConsolidatableHierarchy consolidatableHierarchy = new LNOLAPConsolidatableHierarchy( this );


    public LNOLAPConsolidatableDimension( final FinancialDimensionSubset dimSubset )
    {
        super( dimSubset );
    }


    @Override
    public LNOLAPHierarchy getLNOLAPHierarchy()
    {
        return consolidatableHierarchy;
    }

}
