/*
 * Books the eliminated profit additions of a relation to a balance target. The value goes to one
 * of two account details chosen by its sign: one for positive values and one for negative values.
 */
package com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.booker;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.model.businessevent.AdditionalBookingData;
import com.calnolio.summa.database.model.businessevent.ExtendedBookingDataDetail;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationCancellationBE;
import com.calnolio.summa.database.model.legalconsolidation.SchukoWizardBookingHandler;
import com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.ConsolidationBERelation;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.RelationValueCalculator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_log.Logger;

public final class RelationBalanceTargetBooker extends AbstractRelationBooker {
    
    /**
     * Both details must be non-null and have a bookable account, as checked by hasValidAccounts,
     * before any booking is made.
     */
    private final ExtendedBookingDataDetail positiveDetail;
    private final ExtendedBookingDataDetail negativeDetail;
    
    public RelationBalanceTargetBooker(
            final LegalConsolidationCancellationBE cancellationBE,
            final ExtendedBookingDataDetail positiveDetail, final ExtendedBookingDataDetail negativeDetail,
            final SchukoWizardBookingHandler bookingHandler,
            ProfitCenter profitCenter) {
        super(cancellationBE, bookingHandler, profitCenter);
        this.positiveDetail = positiveDetail;
        this.negativeDetail = negativeDetail;
    }

    /**
     * If the details are invalid, a fatal message is logged and the method returns without booking
     * anything. Otherwise the saldo is computed with additionalProfitElimination as the profit
     * additions argument and a tax rate of 1, then split by sign.
     */
    public void book(final Month bookingPeriod, 
            final ConsolidationBERelation relation,
            final AdditionalBookingData bookingData,
            double eliminatedProfitAdditionsValue, double additionalProfitElimination, boolean noPostingWithTransactionCurrency) {
        if (!hasValidAccounts()) {
            Logger.fatal((Data) Text.valueOf("Try to book invalid balance target."));
            return;
        }

        final Map<Period, Long> profitAdditionsAccountWithDeferredTaxesValues = calculateValueMap(bookingPeriod, eliminatedProfitAdditionsValue,
                additionalProfitElimination, 1, new DataProviderIteratorCreator() {
                    @Override
                    public Iterator<? extends RelationValueCalculator.DataProvider> create() {
                        return relation.getProfitAdditionsAccountEntriesIterator();
                    }
                }, noPostingWithTransactionCurrency);
        // Because the value map has one entry, only one of these two maps is filled. A zero lands
        // in positive but is then skipped as a zero booking. For example, -300 goes into negative
        // and is booked on the negative detail's account.
        final Map<Period, Long> positive = new HashMap<Period, Long>();
        final Map<Period, Long> negative = new HashMap<Period, Long>();
        for (Map.Entry<Period, Long> entry : profitAdditionsAccountWithDeferredTaxesValues.entrySet()) {
            final Period bookingPeriodEntry = entry.getKey();
            final long value = entry.getValue();
            if (value < 0) {
                negative.put(bookingPeriodEntry, value);
            } else {
                positive.put(bookingPeriodEntry, value);
            }
        }
        // The second call still runs with an empty map, so the other detail's account and partner
        // are registered, but no entry is added for it.
        doBookValueMap(bookingData, positive, bookingPeriod, 1, positiveDetail.getBookableAccount(), positiveDetail.getTransactionType(), positiveDetail.getLegalEntityPartner(), noPostingWithTransactionCurrency);
        doBookValueMap(bookingData, negative, bookingPeriod, 1, negativeDetail.getBookableAccount(), negativeDetail.getTransactionType(), negativeDetail.getLegalEntityPartner(), noPostingWithTransactionCurrency);
        
    }

    private boolean hasValidAccounts() {
        return positiveDetail != null && positiveDetail.getBookableAccount() != null
                && negativeDetail != null && negativeDetail.getBookableAccount() != null;
    }
    
    
}
