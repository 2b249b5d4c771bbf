/*
 * Produces the interest-rate rows of the credit summary from lists and dates held in a shared
 * PanelModel rather than from the month's calculation data. Each row holds the running rate in
 * effect for that month. When commitment rates are enabled, the row also holds a commitment rate
 * for months inside the commitment period. Rates are found by scanning an element list for the
 * first element whose end month is not before the row's month.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculationResult;
import com.calnolio.summa.shared.container.businessevent.credit.InterestElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.InterestRateAndPaymentElementContainer;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.point.Date;

/**
 * Block for interest rates of different types
 */
final class InterestRateBlock extends SummaryReportBlock
{
	private final PanelModel panelModel;
	/**
	 * This flag is fixed at construction together with the column list, so the second column and
	 * the second value depend on the same setting.
	 */
	private boolean commitmentRateEnabled;

	public InterestRateBlock(final boolean highlightNegativeValues, final boolean isCommitmentRateEnabled,
			int decimalDigits, final PanelModel panelModel)
	{
		super(
			(byte) 2,
			(Data) UIText.DE("Zinssatz"),
			new ArrayList<Column2>()
			{
				{
					add(new Column2((Data) UIText.DE("laufend"), false, false));
					if (isCommitmentRateEnabled)
					{
						add(new Column2((Data) UIText.DE("Bereitstellung"), false, false));
					}
				}
			},
			false,
			highlightNegativeValues,
			decimalDigits);
		this.panelModel = panelModel;
		this.commitmentRateEnabled = isCommitmentRateEnabled;
	}

	@Override
	List<FormattedNumber> createRowValues(Month month, CreditBECalculationResult.MonthData monthData)
	{
		List<FormattedNumber> values = new ArrayList<FormattedNumber>();

		// RR interest rate
		List<InterestElementContainer> rrInterestElements = (List<InterestElementContainer>) panelModel
				.get("rrInterestElements");
		InterestElementContainer irElement = null;

		if (month.before(LisaTimeUtil.dateToLisaDay((Date) panelModel.get("startDay")).toMonth()))
		{
			// before start -> no value (null)
			values.add(null);
		}
		else
		{
			// find the correct i/r
			for (InterestElementContainer element : rrInterestElements)
			{
				// The first match wins, so with elements in ascending end-month order this is the
				// element whose period covers the month. A month after the last end month finds no
				// element.
				if (month.compareTo(element.getEndMonth()) <= 0)
				{
					irElement = element;
					break;
				}
			}
			// When no element reaches this month, the running rate cell is null for this row.
			if (irElement != null)
			{
				values.add(irElement.getInterestInPercent());
			}
			else
			{
				values.add(null);
			}
		}

		if (commitmentRateEnabled)
		{
			// Commitment interest rate
			List<InterestRateAndPaymentElementContainer> ciInterestElements = (List<InterestRateAndPaymentElementContainer>) panelModel
					.get("ciInterestPaymentElements");
			// The period is built from the months of ciStartDay and ciEndDay, so the days within
			// those months do not change the result.
			boolean commitmentPeriod = PeriodFactory.createMonthRange(
				LisaTimeUtil.dateToLisaDay((Date) panelModel.get("ciStartDay")).toMonth(),
				LisaTimeUtil.dateToLisaDay((Date) panelModel.get("ciEndDay")).toMonth()).contains(month);

			if (commitmentPeriod)
			{
				InterestRateAndPaymentElementContainer ciElement = null;
				for (InterestRateAndPaymentElementContainer element : ciInterestElements)
				{
					if (month.compareTo(element.getEndMonth()) <= 0)
					{
						ciElement = element;
						break;
					}
				}
				// Unlike the running rate, a month outside the commitment period, or one with no
				// matching element, adds no value here, so the row is one value shorter than the
				// columns.
				if (ciElement != null)
				{
					values.add(ciElement.getInterestRate());
				}
			}
		}

		return values;
	}

}
