/*
 * Sets a manual headline and switches it off on the default container of each of seven column
 * configuration kinds, then checks that getCopy keeps both the text and the switched-off flag.
 */
package com.calnolio.summa.shared.container.financialviewconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class FinancialViewColumnConfigTest {

	/** A column duplicated in the column list keeps its headline text and its headline switched off, for every column kind. */
	@Test
	void aDuplicatedColumnKeepsItsHeadlineSwitchedOff() {
		for (AbstractFinancialViewColumnConfig column : List.of(
				ValueFinancialViewColumnConfig.getDefaultContainer(FinancialViewConfig.DimensionGridType.FIRST_GRID, null, null),
				ValuePercentageFinancialViewColumnConfig.getDefaultContainer(), AbsDiffFinancialViewColumnConfig.getDefaultContainer(),
				PerDiffFinancialViewColumnConfig.getDefaultContainer(), TrafficLightDiffFinancialViewColumnConfig.getDefaultContainer(),
				CommentFinancialViewConfig.getDefaultContainer(), CurrencyRateFinancialViewColumnConfig.getDefaultContainer())) {
			column.setManualHeadline("Q1");
			// The flag is turned off after the text is set, so the check catches a copy that keeps
			// the text but resets the flag to true.
			column.setManualHeadlineEnabled(false);
			AbstractFinancialViewColumnConfig copy = column.getCopy();
			assertEquals("Q1", copy.getManualHeadline());
			// The column's type name is the failure message, so a failure names the kind that lost
			// the flag.
			assertFalse(copy.isManualHeadlineEnabled(), column.getTypeName().toString());
		}
	}
}
