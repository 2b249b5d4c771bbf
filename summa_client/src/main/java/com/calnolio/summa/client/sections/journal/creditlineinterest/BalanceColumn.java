/*
 * Defines a report group with a single balance column and no sum. For each month it reads the
 * balance from the calculation result and adds it to the group's running total. The cell is marked
 * invalid when isMonthAllowed returns false.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation.CreditLineInterestBECalculationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * The column with the balance values.
 */
final class BalanceColumn extends ReportColumnGroup<FormattedNumberCell> {

	public BalanceColumn(final int digits, final Set<Month> allowedMonths) {
		super((byte) 3,
				Collections.singletonList(new ColumnSpec((Data) UIText.DE("Saldo"), false, false)), false, digits, allowedMonths);
	}

	@Override
	List<FormattedNumberCell> computeValues(Month month, CreditLineInterestBECalculationResult calculationResult) {
		final List<FormattedNumberCell> list = new ArrayList<>();
		// Each month gets exactly one cell, matching the single ColumnSpec passed to the
		// constructor.
		list.add(new FormattedNumberCell(accumulate(calculationResult.getSaldo(month)), isMonthAllowed(month)));
		return list;
	}
}
