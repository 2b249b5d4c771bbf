/*
 * Balances the difference entries of one partner-account combination so that the combination nets
 * to zero. In monthly mode, each period of the first difference entry is rewritten in two steps.
 * First it is set from its own value minus the other difference entries, scaled by the quote. Then
 * it is recalculated from both relation sides. In every other mode, one offset for all periods is
 * booked into the last period of the first difference entry. The caller passes the business-event
 * data and a fully wired combination, with both relation containers set.
 */
package com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationValueAggregationHelper;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ExtendedConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBEDataContainer;

import java.util.List;

final class DifferentEntryHelper {
	static void applyDifferenceEntries(PartnerAccountConsolidationBEDataContainer beDataContainer,
	                                   ConsolidationBECombinationContainer combinationContainer) {

		// The periods and the rounding flag come from the data container, so both branches see the
		// same period range.
		if (beDataContainer.isConsolidateEveryMonth()) {
			applyDifferencePerPeriod(combinationContainer, beDataContainer.getPeriods(), beDataContainer.useBookingLogicUntil80());
		} else {
			offsetDifferenceEntries(combinationContainer, beDataContainer.getPeriods(), beDataContainer.useBookingLogicUntil80());
		}
	}

	private static void offsetDifferenceEntries (ConsolidationBECombinationContainer container,
	                                             Period[] periods, boolean useBookingLogicUntil80) {
		// The offset is the total of all entries plus all difference values over the periods; any
		// non-zero total means the combination is out of balance.
		long offset = container.calculateAllEntrySum(periods, useBookingLogicUntil80) +
				container.calculateAllDiffSum(periods);
		if (offset == 0) {
			return;
		}

		List<ExtendedConsolidationValueEntryContainer> differenceEntries = container.getCombinationDifferenceEntries();
		if (differenceEntries.isEmpty()) {
			return;
		}

		// The negated offset is added to the last period only, e.g. an offset of 150 adds -150
		// there; an empty periods array would throw ArrayIndexOutOfBoundsException here.
		differenceEntries.get(0).addValue(periods[periods.length - 1], -offset);
	}

	private static void applyDifferencePerPeriod(ConsolidationBECombinationContainer combinationContainer,
	                                             Period[] periods, boolean useBookingLogicUntil80) {
		ExtendedConsolidationValueEntryContainer firstContainer = combinationContainer.getFirstDifferenceEntry();
		for (Period period : periods) {
			// A period with no value counts as 0.
			Long currentDifference = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(firstContainer, period);
			if (currentDifference == null) {
				currentDifference = 0L;
			}

			// The sum over both relation sides for this period decides whether a difference exists
			// at all.
			long sum = combinationContainer.getConsolidationUnitSum(combinationContainer.getRelationContainer1(), period,
					true, useBookingLogicUntil80) +
					combinationContainer.getConsolidationUnitSum(combinationContainer.getRelationContainer2(), period, true,
							useBookingLogicUntil80);
			// With a zero sum the first entry is left as it is, and only the further entries are
			// zeroed.
			if (sum == 0L) {
				// clear all further difference entries for this period
				for (int i = 1; i < combinationContainer.getCombinationDifferenceEntries().size(); i++) {
					LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(
							combinationContainer.getCombinationDifferenceEntries().get(i), period, 0L);
				}
			} else {
				if (combinationContainer.getCombinationDifferenceEntries().size() > 1) {
					// subtract the values of all further difference entries
					for (int i = 1; i < combinationContainer.getCombinationDifferenceEntries().size(); ++i) {
						Long remainingDiff = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(combinationContainer.
								getCombinationDifferenceEntries().get(i), period);
						if (remainingDiff != null) {
							currentDifference -= remainingDiff;
						}
					}
				}

				// The remaining difference is scaled by the quote and rounded, e.g. 100 × 0.5
				// gives 50; the call below then reads this value as the old one.
				LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(firstContainer,
						period, MathUtil.legacyRound(currentDifference * combinationContainer.getQuote(), useBookingLogicUntil80));
				// The value just written is corrected so that the first entry absorbs whatever the
				// relation sums and the other entries leave over.
				recalculateFirstDifferenceEntry(combinationContainer, firstContainer, period, useBookingLogicUntil80);
			}
		}
	}

	private static void recalculateFirstDifferenceEntry (ConsolidationBECombinationContainer container, ExtendedConsolidationValueEntryContainer entry,
	                                                     Period period, boolean useBookingLogicUntil80) {
		// Sum of both relation sides for the period, the same figure that applyDifferencePerPeriod
		// computed.
		long sumValueAdjustmentEntry = getConsolidationUnitSumTotal(container, period, useBookingLogicUntil80);
		Long differenceEntriesSum = container.getDifferenceEntriesSum(period);
		Long oldDifferenceValue = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(entry, period);

		// The new value is the negative unit sum minus the other entries. For example, a unit sum
		// of 300 and a difference sum of 80 that includes an old value of 50 give -300 - (80 - 50)
		// = -330.
		LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(entry,
				period, -sumValueAdjustmentEntry - (differenceEntriesSum - oldDifferenceValue));
	}

	private static long getConsolidationUnitSumTotal(ConsolidationBECombinationContainer container, Period period,
	                                                 boolean useBookingLogicUntil80) {
		return container.getConsolidationUnitSum(container.getRelationContainer1(), period, true, useBookingLogicUntil80) +
				container.getConsolidationUnitSum(container.getRelationContainer2(), period, true, useBookingLogicUntil80);
	}
}
