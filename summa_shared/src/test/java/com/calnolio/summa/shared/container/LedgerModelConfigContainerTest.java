package com.calnolio.summa.shared.container;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.calnolio.summa.shared.ledger.LedgerType;
import com.calnolio.summa.shared.positionelement.PositionModelType;

class LedgerModelConfigContainerTest {

	/** A ledger configuration with the assignment state check switched on keeps it in its clone. */
	@Test
	void aCloneKeepsTheAssignmentStateCheck() {
		LedgerModelConfigContainer ledger = new LedgerModelConfigContainer(null, LedgerType.GENERAL_LEDGER, false, List.of(), List.of(), false,
				PositionModelType.General_Ledger, 1L);
		ledger.setCheckAssignmentState(true);
		assertTrue(ledger.createClone().isCheckAssignmentState());
	}
}
