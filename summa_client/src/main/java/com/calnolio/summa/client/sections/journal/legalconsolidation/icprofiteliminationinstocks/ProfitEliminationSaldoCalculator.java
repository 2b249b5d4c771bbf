/*
 * Provides stateless static helpers that turn a relation container, or one of its value entries,
 * into a long saldo for an accounting period. The relation-level saldo reads the container's own
 * entry sum. The entry-level saldo aggregates one entry's period value and scales it. The
 * profit-addition, P&L regroup and balance regroup saldi all delegate to
 * RelationValueCalculator.getSaldo with the relation's quote, a value factor, a percentage factor
 * and a fresh iterator over the profit-addition entries.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationValueAggregationHelper;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.RelationValueCalculator;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.DefaultConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ConsolidationBERelationContainer;

final class ProfitEliminationSaldoCalculator {

    /**
     * Sum of the relation's value entries for the period; a null sum is treated as zero, so an
     * empty relation yields 0.
     */
    public static long getRelationSaldo(ConsolidationBERelationContainer business_event, Period accountingPeriod, boolean consolidatedSide,
            boolean toEUR) {
        Long sum = business_event.getValueEntriesSum(accountingPeriod, consolidatedSide, false, toEUR);
        return sum == null ? 0 : sum;
    }

    public static long getEntrySaldo(DefaultConsolidationValueEntryContainer bookingDataContainer, Period accountingPeriod, boolean consolidatedSide) {
        return getEntrySaldo(bookingDataContainer, accountingPeriod, 1, 1, false, consolidatedSide);
    }

    /**
     * Aggregated period value of the container, multiplied by quote and percentage and negated for the consolidated side.
     */
    public static long getEntrySaldo(DefaultConsolidationValueEntryContainer bookingDataContainer,
            Period accountingPeriod, double quote, double percentage, boolean consolidatedSide, boolean toEUR) {
        // A missing period value counts as 0, so the result is then 0 whatever the factors are.
        Long longSum = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(bookingDataContainer, accountingPeriod);
        longSum = longSum == null ? 0 : longSum;

        // Example: a value of 1000, a quote of 0.5 and a percentage of 0.8 on the consolidated
        // side give 1000 * 0.5 * 0.8 * -1 = -400.0 before rounding.
        double sum = (double) longSum * quote * percentage * (consolidatedSide ? -1 : 1);
        return MathUtil.legacyRound(sum, toEUR);
    }

    /**
     * The profit-additions value goes in the second factor position and 1 in the third, the
     * reverse of getRegroupGuVSaldo.
     */
    public static long getProfitAdditionsSaldo(ConsolidationBERelationContainer business_event, Period accountingPeriod, boolean consolidatedSide) {
        return RelationValueCalculator.getSaldo(business_event.getQuote(), business_event.getProfitAdditionsValue(), 1,
                business_event.getProfitAdditionsValueEntries().iterator(), accountingPeriod, consolidatedSide);
    }

    /**
     * The soll flag picks the sign: a regroup value of 200 passes 200 for soll and -200 otherwise.
     * The value is unboxed, so it must not be null.
     */
    public static long getRegroupGuVSaldo(ConsolidationBERelationContainer business_event, boolean soll, Period accountingPeriod,
            boolean consolidatedSide) {
        return RelationValueCalculator.getSaldo(business_event.getQuote(), 1, soll ? business_event.getRegroupGuVValue().doubleValue() : -business_event
                .getRegroupGuVValue().doubleValue(), business_event.getProfitAdditionsValueEntries().iterator(), accountingPeriod, consolidatedSide);
    }

    /**
     * Uses the same argument layout as getProfitAdditionsSaldo, with the balance regroup value in
     * place of the profit-additions value.
     */
    public static long getRegroupBalanceSaldo(ConsolidationBERelationContainer business_event, Period accountingPeriod, boolean consolidatedSide) {
        return RelationValueCalculator.getSaldo(business_event.getQuote(), business_event.getRegroupBalanceValue(), 1, business_event
                .getProfitAdditionsValueEntries().iterator(), accountingPeriod, consolidatedSide);
    }

}
