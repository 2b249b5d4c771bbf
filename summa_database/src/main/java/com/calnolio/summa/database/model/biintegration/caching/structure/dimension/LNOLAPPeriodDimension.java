/*
 * Period dimension that creates its single period hierarchy at construction and returns that same
 * instance from every getLNOLAPHierarchy call.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.dimension;

import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionSubset;

public class LNOLAPPeriodDimension extends LNOLAPDimension {

	private final LNOLAPPeriodHierarchy periodHierarchy;

	public LNOLAPPeriodDimension(FinancialDimensionSubset dimensionSubset) {
		super(dimensionSubset);
		this.periodHierarchy = new LNOLAPPeriodHierarchy(this);
	}

	@Override
	public LNOLAPHierarchy getLNOLAPHierarchy() {
		return periodHierarchy;
	}
}
