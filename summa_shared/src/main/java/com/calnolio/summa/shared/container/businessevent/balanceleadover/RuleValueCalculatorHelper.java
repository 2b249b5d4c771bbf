/*
 * Spreads one partner's balance over months according to the rule payment items supplied by a
 * BalanceLeadOverRuleDataHolder. The balance is the start value plus the cumulated delta value.
 * Each item takes its percentage of that balance and lands in a month computed from a relative
 * date, counted from the first day of the month before the usable range. Amounts are stored per
 * month as negative values and are summed where several items fall into the same month.
 */
package com.calnolio.summa.shared.container.businessevent.balanceleadover;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.time.point.Date;

public final class RuleValueCalculatorHelper {
    public static Map<Month, Long> calculateRuleMonthValueMap(final BalanceLeadOverRuleDataHolder ruleDataHolder,
                                                              final LegalEntityPartnerItemTreeDataNode partner) {
        final Map<Month, Long> monthValueMap = new HashMap<>();

        final MonthRange usableMonthRange = ruleDataHolder.getTimeLevelUsableMonthRange();

        final long rawStartValue =
                ruleDataHolder.getStartValue(partner) + ruleDataHolder.getCumulatedDeltaValue(partner);

        // A zero balance gives an empty map without looking at any payment item.
        if (rawStartValue == 0L) {
            return monthValueMap;
        }
        long remaining = rawStartValue;
        // first day of the month before the usable month range
        final Date startDate = ((ln.base_data.time.point.Month) (Object) LisaTimeLegacyUtil
                .lisaMonthRangeToMonthInterval(usableMonthRange).getStart()).previous().getFirstDayOfMonth();

        final List<PartialPaymentItemContainer> partialPaymentItemContainerList = ruleDataHolder.getRulePaymentItemList();

        for (int i = 0; i < partialPaymentItemContainerList.size(); i++) {
            final PartialPaymentItemContainer partialPaymentItem = partialPaymentItemContainerList.get(i);

            final Month targetPaymentMonth = partialPaymentItem.getRelativeDate().calcRelativeDay(
                    LisaTimeUtil.dateToLisaDay(startDate), ruleDataHolder.getDeviantYear()).toMonth();

            // Each share is rounded on its own, and the last item also takes whatever rounding
            // leaves over. Example: a balance of 10 with three items of 33.33 percent gives 3, 3
            // and 3, leaving 1, so the last share becomes 4 and the shares total 10.
            long targetMonthValue = Math.round(rawStartValue * (partialPaymentItem.getPercentage() / 100d));
            remaining -= targetMonthValue;

            if (i == partialPaymentItemContainerList.size() - 1) {
                targetMonthValue += remaining;
            }

            // Only months inside the usable range are stored. An item whose month falls before or
            // after the range is dropped, although its share has already been subtracted from
            // remaining.
            if (targetPaymentMonth.compareTo(usableMonthRange.getFirstMonth()) >= 0) {
                if (usableMonthRange.contains(targetPaymentMonth)) {
                    if (monthValueMap.containsKey(targetPaymentMonth)) {
                        final long prevValue = monthValueMap.get(targetPaymentMonth);
                        monthValueMap.put(targetPaymentMonth, prevValue - targetMonthValue);
                    } else {
                        monthValueMap.put(targetPaymentMonth, -targetMonthValue);
                    }
                }
            }
        }
        return monthValueMap;
    }
}
