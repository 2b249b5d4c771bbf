/*
 * Ties a financial dimension subset to an account hierarchy. The hierarchy is created once, with
 * this dimension as its owner, and getLNOLAPHierarchy returns that same instance on every call.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.dimension;

import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionSubset;

public class LNOLAPAccountDimension extends LNOLAPDimension
{

    private final LNOLAPAccountHierarchy accountHierarchy = new LNOLAPAccountHierarchy( this );


    public LNOLAPAccountDimension( FinancialDimensionSubset dimSubset )
    {
        super( dimSubset );
    }


    @Override
    public LNOLAPHierarchy getLNOLAPHierarchy()
    {
        return accountHierarchy;
    }
}
