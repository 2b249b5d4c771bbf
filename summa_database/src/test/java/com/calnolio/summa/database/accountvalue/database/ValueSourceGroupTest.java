package com.calnolio.summa.database.accountvalue.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class ValueSourceGroupTest {

	@Test
	void periodEndOnReferenceHoldsConsolidationOnlyWhereNotNamedWithout() {
		// A quoted account's currency difference key: the consolidation saldo switch reads the plain
		// group, account and position saldo switches the one without consolidation.
		assertEquals(EnumSet.of(ValueSource.QUOTED_PERIOD_END, ValueSource.SALDO_SWITCHED_PERIOD_END,
						ValueSource.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END),
				ValueSourceGroup.getSetFromValueSourceGroup(ValueSourceGroup.PERIOD_END_ON_REFERENCE));
		assertEquals(EnumSet.of(ValueSource.QUOTED_PERIOD_END, ValueSource.SALDO_SWITCHED_PERIOD_END),
				ValueSourceGroup.getSetFromValueSourceGroup(
						ValueSourceGroup.PERIOD_END_ON_REFERENCE_WITHOUT_CONSOLIDATION));
	}
}
