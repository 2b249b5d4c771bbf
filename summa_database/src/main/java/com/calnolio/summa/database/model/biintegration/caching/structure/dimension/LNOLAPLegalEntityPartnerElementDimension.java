/*
 * Gives a dimension built from a financial dimension subset one legal entity partner hierarchy,
 * created at construction and returned on every request.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.dimension;

import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionSubset;

/**
 * Class modeling an LNOLAP legal entity partner dimension
 * 
 */
public class LNOLAPLegalEntityPartnerElementDimension extends LNOLAPDimension {
  /**
   * Final and set once in the constructor, so getLNOLAPHierarchy always returns this same
   * instance.
   */
  private final LNOLAPLegalEntityPartnerElementHierarchy hierarchy;

  /**
   * Constructor
   * 
   * @param subset
   */
  public LNOLAPLegalEntityPartnerElementDimension(FinancialDimensionSubset subset) {
    super(subset);
    this.hierarchy = new LNOLAPLegalEntityPartnerElementHierarchy(this);
  }

  @Override
  public LNOLAPHierarchy getLNOLAPHierarchy() {
    return hierarchy;
  }

}
