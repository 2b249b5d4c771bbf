/*
 * Defines a report group with one summable interest column whose nonzero cells link to their
 * month. computeValues reads each month's interest from the calculation result and adds it to the
 * group's running total. It then wraps the value in an InterestCell, which is flagged invalid when
 * isMonthAllowed returns false.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation.CreditLineInterestBECalculationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

final class InterestColumn extends ReportColumnGroup<InterestColumn.InterestCell> {

	InterestColumn(final int digits, final Set<Month> allowedMonths) {
		super((byte) 3,
				Collections.singletonList(
						new ColumnSpec((Data) UIText.DE("Zinsen"), true, false)),
				false, digits, allowedMonths);
	}

	@Override
	List<InterestCell> computeValues(final Month month, final CreditLineInterestBECalculationResult calculationResult) {
		final List<InterestCell> list = new ArrayList<>();
		long interest = calculationResult.getInterest(month);
		list.add(new InterestCell(accumulate(interest), month, isMonthAllowed(month)));
		return list;
	}

	/**
	 * A zero amount counts as empty: it is shown blank, is no link, and keeps the column hidden if
	 * every month is zero. A nonzero amount becomes a link whose reference is the month's
	 * persistent form, with a fixed tooltip.
	 */
	static final class InterestCell implements ValueCell {
		private final FormattedNumber amount;
		private final boolean valid;
		private final Month month;

		InterestCell(FormattedNumber amount, Month month, boolean valid) {
			this.amount = amount;
			this.valid = valid;
			this.month = month;
		}

		@Override
		public Object getValue() {
			return amount.longValue() == 0 ? null : amount;
		}

		@Override
		public boolean isValid() {
			return valid;
		}

		@Override
		public boolean isEmpty() {
			return amount.longValue() == 0;
		}

		@Override
		public boolean isHyperLink() {
			return !isEmpty();
		}

		@Override
		public String getReference() {
			return month.makePersistent();
		}

		@Override
		@NotNull
		public Data getToolTipText() {
			return (Data) UIText.DE("Details");
		}
	}
}
