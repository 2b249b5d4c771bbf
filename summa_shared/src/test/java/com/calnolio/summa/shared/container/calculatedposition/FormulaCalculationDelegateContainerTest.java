/*
 * Checks that a formula container whose single variable has a null position still reports read
 * permission.
 */
package com.calnolio.summa.shared.container.calculatedposition;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer.MyVariable;

class FormulaCalculationDelegateContainerTest {

	@Test
	void aVariableWithoutPositionAsksForNoSectionAccess() throws Exception {
		// as the server hands out a formula whose variable has no position
		FormulaCalculationDelegateContainer container = new FormulaCalculationDelegateContainer(-1, (byte) 1, null,
				List.of(new MyVariable("a", null)));
		// hasReadPermissions must return true here, and the test also fails if the call throws on
		// the null position.
		assertTrue(container.hasReadPermissions());
	}
}
