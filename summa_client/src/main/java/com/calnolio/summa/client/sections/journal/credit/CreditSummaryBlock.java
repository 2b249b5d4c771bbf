/*
 * Defines the credit block of the monthly summary. The constructor hands the superclass six column
 * definitions, and createRowValues turns one month's data into six formatted values in the same
 * order, so a column added or moved in one place must be matched in the other.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculationResult;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;

/**
 * Implementation of a block that contains the monthly credit summary.
 *
 */
final class CreditSummaryBlock extends SummaryReportBlock
{
	public CreditSummaryBlock(boolean givenCredit,
							  int numEmptyColumns)
	{
		super((byte) 3, UIText.DE("Kredit"),
			new ArrayList<Column2>()
			{{
				// Only the first caption depends on givenCredit; the same flag is also passed on
				// to the superclass.
				add(new Column2(givenCredit
						? UIText.DE("Gewährung")
						: UIText.DE("Aufnahme"),
					true, false));
				add(new Column2(UIText.DE("Tilgung"), true, false));
				add(new Column2(UIText.DE("Sondertilgung"), true, false));
				add(new Column2(UIText.DE("Gebühren"), true, false));
				add(new Column2(UIText.DE("Zinsen"), true, false));
				add(new Column2(UIText.DE("Restschuld"), false, true));}},
			false, givenCredit, numEmptyColumns);
	}

	@Override
	List<FormattedNumber> createRowValues(Month m,
										  CreditBECalculationResult.MonthData md)
	{
		List<FormattedNumber> list = new ArrayList<FormattedNumber>();
		
		list.add(this.createFormattedNumberValue(md.getBorrowing(), false));
		// Repayments are negated, so a repayment of 500 shows as -500, while borrowing, fees,
		// interest and remaining debt keep their sign.
		list.add(this.createFormattedNumberValue(-md.getRepayment(), false));
		list.add(this.createFormattedNumberValue(-md.getUnscheduledRepayment(), false));
		list.add(this.createFormattedNumberValue(md.getFeesChangingDebt(), false));
		list.add(this.createFormattedNumberValue(md.getInterestsChangingDebt(), false));
		list.add(this.createFormattedNumberValue(md.getRemainingDebt(), false));
		
		return list;
	}
}
