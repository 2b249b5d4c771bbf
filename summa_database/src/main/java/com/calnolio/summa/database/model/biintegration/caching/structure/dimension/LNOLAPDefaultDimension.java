/*
 * Ties a financial dimension subset to a default hierarchy. The hierarchy is created once with
 * this dimension as owner, and getLNOLAPHierarchy returns that same instance on every call.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.dimension;

import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionSubset;

public class LNOLAPDefaultDimension extends LNOLAPDimension
{

    private final LNOLAPDefaultHierarchy defaultHierarchy = new LNOLAPDefaultHierarchy( this );


    public LNOLAPDefaultDimension( final FinancialDimensionSubset dimSubset )
    {
        super( dimSubset );
    }


    @Override
    public LNOLAPHierarchy getLNOLAPHierarchy()
    {
        return defaultHierarchy;
    }
}
