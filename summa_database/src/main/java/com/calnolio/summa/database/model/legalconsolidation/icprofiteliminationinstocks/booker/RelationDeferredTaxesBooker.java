/*
 * Books deferred taxes on a relation's eliminated profit additions. It feeds the relation's tax
 * rate, profit additions value and entries into the inherited DeferredTaxesBooker calculation,
 * then books the balance part and the delta part.
 */
package com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.booker;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.model.businessevent.AdditionalBookingData;
import com.calnolio.summa.database.model.businessevent.ExtendedBookingDataDetail;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.legalconsolidation.DeferredTaxesBooker;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationCancellationBE;
import com.calnolio.summa.database.model.legalconsolidation.SchukoWizardBookingHandler;
import com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.ConsolidationBERelation;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.DeferredTaxesCalculator;

import java.util.Iterator;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_log.Logger;

public final class RelationDeferredTaxesBooker  extends DeferredTaxesBooker {

    public RelationDeferredTaxesBooker(
            final LegalConsolidationCancellationBE cancellationBE,
            final ExtendedBookingDataDetail deferredTaxesBalanceTarget, final ExtendedBookingDataDetail negativeBalanceTarget,
            final ExtendedBookingDataDetail deferredTaxes, final SchukoWizardBookingHandler bookingHandler, ProfitCenter profitCenter) {
        super(deferredTaxesBalanceTarget, negativeBalanceTarget, deferredTaxes, cancellationBE, bookingHandler, profitCenter);
    }
    
    /**
     * If the deferred taxes setup is invalid, a fatal message is logged and nothing is booked.
     * Otherwise, one value map is computed over the consolidation periods and reused for both
     * bookings.
     */
    public void book(final Month bookingPeriod, final Period[] consolidationPeriods,
            final ConsolidationBERelation relation,
            final AdditionalBookingData bookingData, double incomingValue, boolean noPostingWithTransactionCurrency) {
        if (!isDeferredTaxesValid()) {
            Logger.fatal((Data) Text.valueOf("Try to book invalid deferred taxes."));
            return;
        }

        // Each call to create returns a new iterator over the relation's profit-additions entries,
        // so every pass of the calculation starts from the first entry.
        final EntryIteratorCreator entryIteratorCreator = new EntryIteratorCreator() {
            @Override
            public Iterator<? extends DeferredTaxesCalculator.DataProvider> create() {
                return relation.getProfitAdditionsAccountEntriesIterator();
            }
        };
        Map<Period, Long> deferredTaxesValues = calculateValueMap(bookingPeriod, consolidationPeriods,
                relation.getTaxRateValue(), entryIteratorCreator,
                incomingValue, relation.getProfitAdditionsValue(), false, noPostingWithTransactionCurrency);
        // The same map is booked twice, first as the balance part and then as the delta part, each
        // through the inherited doBookValueMap.
        doBookValueMap(DeferredTaxesBooker.Type.BALANCE, bookingData, deferredTaxesValues, bookingPeriod, consolidationPeriods, noPostingWithTransactionCurrency);
        doBookValueMap(Type.DELTA, bookingData, deferredTaxesValues, bookingPeriod, consolidationPeriods, noPostingWithTransactionCurrency);
    }
}
