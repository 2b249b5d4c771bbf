/*
 * Computes and adjusts the sums of partner account consolidation combinations for given periods.
 * The sum functions read a combination's two relation containers and its difference entries.
 * resetDifferenceToLastPeriod and addDifferenceToLastPeriod write to a difference entry so that
 * the combination balances to zero. The tooltip functions walk every combination of a data
 * container and trim or move the tooltip data of its difference entries when the shown periods
 * change.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationRelationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationPeriodValuesOwner;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationValueAggregationHelper;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ExtendedConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBEDataContainer;

import java.util.Iterator;
import java.util.List;

final class PartnerAccountConsolidationSums {
    /**
     * Adds up each combination with the credit switch off; an empty list gives 0.
     */
    static long sumContainers(List<ConsolidationBECombinationContainer> containers, Period period, boolean includeDeferredTaxes) {
        long result = 0L;

        for (ConsolidationBECombinationContainer container : containers) {
            result += sumContainer(container, period, false, includeDeferredTaxes);
        }

        return result;
    }

    /**
     * Adds the sums of the combination's two relations, each computed by the combination itself.
     */
    static long sumContainer(ConsolidationBECombinationContainer container, Period period, boolean selectCreditIfNotOverride, boolean includeDeferredTaxes) {
        return sumRelation(container, container.getRelationContainer1(), period, selectCreditIfNotOverride, includeDeferredTaxes) + sumRelation(container, container.getRelationContainer2(), period, selectCreditIfNotOverride, includeDeferredTaxes);
    }

    static long sumRelation(ConsolidationBECombinationContainer container, ConsolidationRelationContainer relationContainer, Period period, boolean selectCreditIfNotOverride, boolean includeDeferredTaxes) {
        return container.getConsolidationUnitSum(relationContainer, period, selectCreditIfNotOverride, includeDeferredTaxes);
    }

    static long sumDifferenceEntries(ConsolidationBECombinationContainer container, Period period) {
        return container.getDifferenceEntriesSum(period);
    }

    static long getEntryValue(ExtendedConsolidationValueEntryContainer entry, Period period) {
        Long value = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(entry, period);
        return value == null ? 0L : value;
    }

    /**
     * A missing value counts as 0. With selectCreditIfNotOverride set, the value is scaled by the
     * combination's quote, rounded by MathUtil.legacyRound and negated: a value of 1000 with quote
     * 0.5 gives -500.
     */
    static long sumOwnerValue(ConsolidationBECombinationContainer container, LegalConsolidationPeriodValuesOwner owner, Period period, boolean selectCreditIfNotOverride, boolean rounded) {
        Long value = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(owner, period);
        if (value == null) {
            value = 0L;
        }

        if (selectCreditIfNotOverride) {
            value = (long)MathUtil.legacyRound(value.doubleValue() * container.getQuote(), rounded) * -1L;
        }

        return value;
    }

    static void resetDifferenceToLastPeriod(ConsolidationBECombinationContainer container, ExtendedConsolidationValueEntryContainer entry, Period lastPeriod, boolean includeDeferredTaxes) {
        Long creditSum = sumContainer(container, lastPeriod, true, includeDeferredTaxes);
        Long diffSum = sumDifferenceEntries(container, lastPeriod);
        Long entrySum = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(entry, lastPeriod);
        if (entrySum == null) {
            entrySum = 0L;
        }

        // The entry takes the value that makes the credit sum and all difference entries cancel.
        // With creditSum 300 and diffSum 50, of which this entry holds 20, newValue is -300 - 30 =
        // -330, and 300 + 30 - 330 = 0.
        long newValue = -creditSum - (diffSum - entrySum);
        LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(entry, lastPeriod, newValue);
    }

    static void addDifferenceToLastPeriod(ConsolidationBECombinationContainer container, Period[] visibleAndAvailablePeriods, boolean includeDeferredTaxes) {
        // Sums the entries and differences over all the given periods. A non-zero total is
        // cancelled by adding its negation to the first difference entry in the last period of the
        // array: a total of 120 puts -120 there. With no difference entries nothing changes. The
        // array must be non-empty whenever there is something to add.
        long sum = container.calculateAllEntrySum(visibleAndAvailablePeriods, includeDeferredTaxes) + container.calculateAllDiffSum(visibleAndAvailablePeriods);
        if (sum != 0L) {
            List<?> differenceEntries = container.getCombinationDifferenceEntries();
            if (!differenceEntries.isEmpty()) {
                ExtendedConsolidationValueEntryContainer firstEntry = (ExtendedConsolidationValueEntryContainer)differenceEntries.get(0);
                firstEntry.addValue(visibleAndAvailablePeriods[visibleAndAvailablePeriods.length - 1], -sum);
            }
        }

    }

    /**
     * The periods of the sums changed to the given months (null: none kept): the sums (tooltip data)
     * of the difference entries outside them are dropped.
     */
    static void updateSums(PartnerAccountConsolidationBEDataContainer container, com.calnolio.lisa.time.Month[] periods) {
        clearTooltips(container, periods);
    }

    /** The aggregated period changed: the sums of the difference entries move from the old period to the new one. */
    static void transferSums(PartnerAccountConsolidationBEDataContainer container, com.calnolio.lisa.time.MonthRange oldPeriod,
            com.calnolio.lisa.time.MonthRange newPeriod) {
        moveTooltips(container, oldPeriod, newPeriod);
    }

    @SuppressWarnings("unchecked")
    static void clearTooltips(PartnerAccountConsolidationBEDataContainer container, Period[] visiblePeriods) {
        Iterator<?> combinations = container.getCombinationIterator();

        while (combinations.hasNext()) {
            ConsolidationBECombinationContainer combinationContainer = (ConsolidationBECombinationContainer)combinations.next();

            for (ExtendedConsolidationValueEntryContainer entry : (List<ExtendedConsolidationValueEntryContainer>)(List)combinationContainer.getCombinationDifferenceEntries()) {
                if (visiblePeriods == null) {
                    entry.setTooltipData(null);
                } else {
                    entry.clearTooltipsNotInPeriods(visiblePeriods);
                }
            }
        }

    }

    @SuppressWarnings("unchecked")
    static void moveTooltips(PartnerAccountConsolidationBEDataContainer container, Period beforePeriod, Period afterPeriod) {
        Iterator<?> combinations = container.getCombinationIterator();

        while (combinations.hasNext()) {
            ConsolidationBECombinationContainer combinationContainer = (ConsolidationBECombinationContainer)combinations.next();

            for (ExtendedConsolidationValueEntryContainer entry : (List<ExtendedConsolidationValueEntryContainer>)(List)combinationContainer.getCombinationDifferenceEntries()) {
                entry.moveTooltip(beforePeriod, afterPeriod);
            }
        }

    }
}
