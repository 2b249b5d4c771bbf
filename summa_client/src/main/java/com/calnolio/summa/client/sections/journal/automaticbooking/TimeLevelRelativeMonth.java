/*
 * Describes payment dates as months counted from the start of a time level, and renders a whole
 * payment rule as one line of text. createPaymentConfigDescription walks the rule's partial
 * payments and, for each, writes its percentage and the text of a TimeLevelRelativeMonth built
 * from the payment's month offset and the time level's month range.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.RelativeMonth;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;
import com.calnolio.summa.shared.container.automaticbooking.PaymentRuleContainer;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.num.Int64;
import ln.base_data.other.UITextBlockGlobalBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Relative month that is related to a time-level, i.e. the month count starts
 * with the first month of a time-level. A member of this class is always
 * related to a specific time-level and must not be used in other
 * time-level-contexts!
 */
public final class TimeLevelRelativeMonth extends RelativeMonth {

	private final MonthRange monthRange;

	/**
	 * A null rule gives a fixed placeholder; otherwise the items are joined with commas and no
	 * separator after the last one, so two items of 40 and 60 give "40% <month text>, 60% <month
	 * text>".
	 */
	@NotNull
	public static Data createPaymentConfigDescription(final PaymentRuleContainer paymentRuleContainer, TimeLevelTreeDataNode timeLevelTreeDataNode) {
		if (paymentRuleContainer == null) {
			return UIText.textGlobal("- %1 -").param("%1", UIText.DE("Nicht gesetzt")).build();
		} else {
			UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
			for (int i = 0; i < paymentRuleContainer.getPaymentItemList().size(); i++) {
				PartialPaymentItemContainer item = paymentRuleContainer.getPaymentItemList().get(i);
				builder.append(Int64.valueOf(item.getPercentage())).append("% ");
				builder.append((new TimeLevelRelativeMonth(item.getRelativeDate().getOffsetMonthes(),
						timeLevelTreeDataNode.getTimeLevelMonthRange()).toData()));
				if (i < paymentRuleContainer.getPaymentItemList().size() - 1) {
					builder.append(", ");
				}
			}
			return builder.toUITextBlock();
		}
	}

	TimeLevelRelativeMonth(int offsetMonthes, MonthRange monthRange) {
		super(offsetMonthes);
		this.monthRange = monthRange;
	}

	/**
	 * Both string forms use toString, not the time-level-aware toData.
	 */
	public String toDisplayFormat() {
		return toString();
	}

	public String toShortString() {
		return toString();
	}

	@Override
	@NotNull
	public Data toData(@NotNull DataFormatContext dataFormatContext) {
		// Valid offsets run from 1 to the number of months in the range, taken as one plus the
		// difference between the last and first month. If that difference is 11, offsets 1 to 12
		// get the ordinal text, while 0, negative offsets or 13 get the fixed text.
		if (getOffsetMonthes() <= 0 || getOffsetMonthes() > 1 + monthRange.getLastMonth().subtract(monthRange.getFirstMonth())) {
			return UIText.DE("bleiben bestehen");
		}
		return UIText.textDE("im %1. Monat des Plans").param("%1", getOffsetMonthes()).build();
	}

}
