/*
 * Builds the running-installment block of the credit summary, where each month becomes one row of
 * repayment, paid interest and a third cell from createSumValue.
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
 * Block for installments
 */
final class InstallmentBlock extends SummaryReportBlock
{

	/**
	 * The order of the columns here must match the order of the values added in createRowValues.
	 */
	public InstallmentBlock(boolean highlightNegativeValues, int decimalDigits)
	{
		super(
			(byte) 3,
			(Data) UIText.DE("laufende Rate"),
			new ArrayList<Column2>()
			{
				{
					add(new Column2((Data) UIText.DE("Tilgung"), true, false));
					add(new Column2((Data) UIText.DE("Zinsen"), true, false));
					add(new Column2((Data) UIText.DE("Rate"), true, false));
				}
			},
			false,
			highlightNegativeValues,
			decimalDigits);
	}

	@Override
	List<FormattedNumber> createRowValues(Month month, CreditBECalculationResult.MonthData monthData)
	{
		List<FormattedNumber> values = new ArrayList<FormattedNumber>();
		acumulator.clear(); // first clear reused acumulator custom value
							// provider

		values.add(createFormattedNumberValue(monthData.getRepayment(), false));
		values.add(createFormattedNumberValue(monthData.getPaidInterests(), false));
		// This third value sits under the "Rate" column, and it is created only after the clear
		// and both amount cells.
		values.add(createSumValue());

		return values;
	}

}
