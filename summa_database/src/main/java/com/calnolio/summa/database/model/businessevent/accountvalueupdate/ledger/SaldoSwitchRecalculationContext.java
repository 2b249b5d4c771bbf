package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.financial.FinancialPosition;

import java.util.Set;

/**
 * The context for the SaldoSwitch recalculations. Adds the ability to limit recalculations to specific positions.
 */
class SaldoSwitchRecalculationContext extends AVUpdateEnhancer.Context{

	private final Set<FinancialPosition> positions;

	SaldoSwitchRecalculationContext(Set<FinancialPosition> positions, boolean createBaseValueUpdate) {
		// The key filter accepts every key.
		super(createBaseValueUpdate, key -> true);

		this.positions = positions;
		// Removes null from the caller's own set, so the set must be mutable and accept
		// remove(null).
		this.positions.remove(null);
	}

	/**
	 * The positions for which the SaldoSwitches must be calculated.
	 *
	 * @return the positions for which the SaldoSwitches must be calculated
	 */
	Set<FinancialPosition> getPositions() {
		return positions;
	}
}
