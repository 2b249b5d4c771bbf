/*
 * Regroups the relation's eliminated value within the income statement. The same computed saldo is
 * booked once on a primary account and once, with the sign reversed, on an offset account.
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

import java.util.Iterator;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_log.Logger;

public final class RelationRegroupGuVBooker extends AbstractRelationBooker {
    /**
     * Both details must be non-null and have a bookable account, as checked by hasValidAccounts,
     * before either side is booked.
     */
    private final ExtendedBookingDataDetail primaryDetail;
    private final ExtendedBookingDataDetail offsetDetail;

    public RelationRegroupGuVBooker(final LegalConsolidationCancellationBE cancellationBE,
            final ExtendedBookingDataDetail primaryDetail, final ExtendedBookingDataDetail offsetDetail,
            final SchukoWizardBookingHandler bookingHandler, ProfitCenter profitCenter) {
        super(cancellationBE, bookingHandler, profitCenter);
        this.primaryDetail = primaryDetail;
        this.offsetDetail = offsetDetail;
    }

    /**
     * If the details are invalid, a fatal message is logged and nothing is booked. The calculation
     * receives 1 for the profit additions argument and additionalProfitElimination for the tax
     * rate argument.
     */
    public void book(final Month bookingPeriod, 
            final ConsolidationBERelation relation,
            final AdditionalBookingData bookingData,
            double incomingValue, double additionalProfitElimination, boolean noPostingWithTransactionCurrency) {
        if (!hasValidAccounts()) {
            Logger.fatal((Data) Text.valueOf("Try to book invalid GuV data."));
            return;
        }

        final Map<Period, Long> profitAdditionsAccountValues = calculateValueMap(bookingPeriod, incomingValue,
                1, additionalProfitElimination, new DataProviderIteratorCreator() {
            
                    @Override
                    public Iterator<? extends RelationValueCalculator.DataProvider> create() {
                        return relation.getProfitAdditionsAccountEntriesIterator();
                    }
                }, noPostingWithTransactionCurrency);
        // The two entries mirror each other. For example, a saldo of 500 books +500 on the primary
        // account and -500 on the offset account. Each call applies the saldo switch check
        // separately to its own account.
        doBookValueMap(bookingData, profitAdditionsAccountValues, bookingPeriod, 1, primaryDetail.getBookableAccount(), null, primaryDetail.getLegalEntityPartner(), noPostingWithTransactionCurrency);
        doBookValueMap(bookingData, profitAdditionsAccountValues, bookingPeriod, -1, offsetDetail.getBookableAccount(), null, offsetDetail.getLegalEntityPartner(), noPostingWithTransactionCurrency);
    }

    private boolean hasValidAccounts() {
        return primaryDetail != null && primaryDetail.getBookableAccount() != null
                && offsetDetail != null && offsetDetail.getBookableAccount() != null;
    }
}
