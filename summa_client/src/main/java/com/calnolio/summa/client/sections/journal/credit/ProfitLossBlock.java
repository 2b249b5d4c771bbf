/*
 * Builds the profit-and-loss block of the credit summary, titled as income for a given credit and
 * as expense otherwise. Each month becomes one row of interest, fee and commitment-interest
 * expenses plus a sum cell.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculationResult;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * Block for profits and losses
 */
final class ProfitLossBlock extends SummaryReportBlock
{

	public ProfitLossBlock(boolean isGivenCredit, int decimalDigits)
	{
		super(
			(byte) 3,
			(Data) UIText.iif(isGivenCredit).thenDE("Ertrag in der GuV").otherwise("Aufwand in der GuV").build(),
			new ArrayList<SummaryReportBlock.Column2>()
			{
				{
					add(new Column2((Data) UIText.DE("laufende Zinsen"), true, false));
					add(new Column2((Data) UIText.DE("Gebühren"), true, false));
					add(new Column2((Data) UIText.DE("Bereitstellungszinsen"), true, false));
					add(new Column2((Data) UIText.DE("Summe"), true, true));
				}
			},
			false,
			isGivenCredit,
			decimalDigits);
	}

	@Override
	List<FormattedNumber> createRowValues(Month month, CreditBECalculationResult.MonthData monthData)
	{
		List<FormattedNumber> values = new ArrayList<FormattedNumber>();
		acumulator.clear();

		// Expense amounts are negated, so an interest expense of 50 shows as -50.
		values.add(createFormattedNumberValue(-monthData.getExpenses_interests(), true));
		values.add(createFormattedNumberValue(-monthData.getExpenses_fees(), true));
		values.add(createFormattedNumberValue(-monthData.getExpenses_commitmentInterests(), true));
		// This cell is added last so it falls under the "Summe" column after the three amount
		// cells.
		values.add(createSumValue());

		return values;
	}

}
