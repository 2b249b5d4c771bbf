/*
 * Checks that converting a legacy statistic position turns isDebitAccount=false into
 * isDebitValueHolder=false for a folder.
 */
package com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ln.xml.LNElement;

class BalanceDeltaLegacyXMLUtilTest {

	@Test
	void statisticModelCreditPositionStaysCredit() {
		// A cash flow folder saved with isDebitAccount="false" is a credit position.
		LNElement position = new LNElement("StatisticPosition");
		position.setAttribute("isDebitAccount", "false");
		position.setAttribute("isFolder", "true");

		// The position element is changed in place; the test reads the converted attribute from
		// the same object.
		BalanceDeltaLegacyXMLUtil.convertStatisticPositionToStatisticModelLedgerPosition(position, true, null, false);

		assertEquals("false", position.getAttribute("isDebitValueHolder"));
	}
}
