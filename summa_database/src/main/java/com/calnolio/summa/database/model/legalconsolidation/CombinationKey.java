/*
 * Pairs two consolidatables as an unordered key whose equality and hash ignore unit order, and
 * lazily builds and caches the two directed RelationKeys for the pair.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;

/**
 * Unordered key of two consolidatables.
 */
public final class CombinationKey {
    
    private final FinancialConsolidatable unit1;
    private final FinancialConsolidatable unit2;
    private RelationKey reverseKey;
    private RelationKey forwardKey;
    
    public CombinationKey(final FinancialConsolidatable unit1, final FinancialConsolidatable unit2) {
        this.unit1 = unit1;
        this.unit2 = unit2;
    }
    
    public FinancialConsolidatable getUnit1() {
        return unit1;
    }
    
    public FinancialConsolidatable getUnit2() {
        return unit2;
    }
    
    /**
     * Because equality ignores order, two equal combination keys may return opposite forward keys.
     */
    public RelationKey getRelationKey1() {
        if(forwardKey==null) forwardKey = new RelationKey(unit1,unit2);
        return forwardKey;
    }
    
    public RelationKey getRelationKey2() {
        if(reverseKey==null) reverseKey = new RelationKey(unit2,unit1);
        return reverseKey;
    }
    
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        final CombinationKey that = (CombinationKey) o;
        
        // Matches object IDs either in the same order or crossed.
        if (unit1.getObjectID() == that.unit1.getObjectID()) return unit2.getObjectID() == that.unit2.getObjectID();
        else if(unit1.getObjectID() == that.unit2.getObjectID()) return unit2.getObjectID() == that.unit1.getObjectID();
        else return false;
    }
    
    
    @Override
    public int hashCode() {
        // Multiplication is commutative, so IDs 3 and 5 hash to 15 in either order; the upper 32
        // bits are folded into the lower before narrowing.
        final long hash = unit1.getObjectID() * unit2.getObjectID();
        return (int)(hash ^ (hash >>> 32));
    }
}
