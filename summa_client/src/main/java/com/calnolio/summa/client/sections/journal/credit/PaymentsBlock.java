/*
 * Builds the payments block of the credit summary. Each month becomes one row with the borrowed
 * amount, the outgoing repayments, interests, fees and commitment interests, and a final sum cell.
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
 * Block with payments
 */
final class PaymentsBlock extends SummaryReportBlock
{

	/**
	 * isGivenCredit picks the label of the first column and is also passed in the position where
	 * other blocks pass highlightNegativeValues.
	 */
	public PaymentsBlock(final boolean isGivenCredit, int decimalDigits)
	{
		super(
			(byte) 3,
			(Data) UIText.DE("Zahlungen"),
			new ArrayList<Column2>()
			{
				{
					add(new Column2(isGivenCredit ? (Data) UIText.DE("Kreditgewährung") : (Data) UIText.DE("Kreditaufnahme"), true, false));
					add(new Column2((Data) UIText.DE("laufende Tilgung"), true, false));
					add(new Column2((Data) UIText.DE("Sondertilgung"), true, false));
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

		values.add(createFormattedNumberValue(monthData.getBorrowing(), true));
		// Outflows are negated so they carry the opposite sign to borrowing: a borrowing of 1000
		// and a repayment of 200 become 1000 and -200.
		values.add(createFormattedNumberValue(-monthData.getRepayment(), true));
		values.add(createFormattedNumberValue(-monthData.getUnscheduledRepayment(), true));
		values.add(createFormattedNumberValue(-monthData.getPaidInterests(), true));
		values.add(createFormattedNumberValue(-monthData.getPaidFees(), true));
		values.add(createFormattedNumberValue(-monthData.getPaidCommitmentInterests(), true));
		// This cell is created last, after the clear and all six amount cells, so it sits under
		// the "Summe" column.
		values.add(createSumValue());

		return values;
	}

}
