/*
 * Carries a set of changed valuation level groups through the account value update enhancer as a
 * context object.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.quoteconsolidation;

import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;

import java.util.Set;

/**
 * Context holding the changed valuation level groups.
 */
public class ValuationLevelGroupChangeContext extends AVUpdateEnhancer.Context {

	private final Set<ValuationLevelGroup> valuationLevelGroups;
	
	public ValuationLevelGroupChangeContext(Set<ValuationLevelGroup> valuationLevelGroups) {
		// The given set reference is stored, not copied, so later changes the caller makes to that
		// set show through the getter.
		this.valuationLevelGroups = valuationLevelGroups;
	}
	
	public Set<ValuationLevelGroup> getChangedValuationLevelGroups() {
		return valuationLevelGroups;
	}
}
