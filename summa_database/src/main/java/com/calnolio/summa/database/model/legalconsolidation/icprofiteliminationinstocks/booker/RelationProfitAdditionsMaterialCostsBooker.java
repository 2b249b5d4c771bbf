/*
 * Books the profit additions on material costs for a relation to a single account detail. The
 * saldo comes from the shared relation calculation with a tax rate of 1.
 */
package com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.booker;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.model.businessevent.AdditionalBookingData;
import com.calnolio.summa.database.model.businessevent.BookingDataDetail;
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

public final class RelationProfitAdditionsMaterialCostsBooker extends AbstractRelationBooker {
    
    /**
     * The account detail being booked. It must be non-null and have a bookable account, as checked
     * by hasValidAccount.
     */
    private final BookingDataDetail detail;
    
    public RelationProfitAdditionsMaterialCostsBooker(
            final LegalConsolidationCancellationBE cancellationBE,
            final BookingDataDetail detail, final SchukoWizardBookingHandler bookingHandler, 
            ProfitCenter profitCenter) {
        super(cancellationBE, bookingHandler, profitCenter);
        this.detail = detail;
    }

    /**
     * If the detail is invalid, a fatal message is logged and nothing is booked. The value is
     * booked with multiplier 1 and no transaction type. The entry is skipped when the account is
     * missing or the rounded value is 0.
     */
    public void book(final Month bookingPeriod,
                     final ConsolidationBERelation relation,
                     final AdditionalBookingData bookingData, double incomingValue, 
                     double profitAdditionsValue, boolean noPostingWithTransactionCurrency) {
        if (!hasValidAccount()) {
            Logger.fatal((Data) Text.valueOf("Try to book invalid profit additions materials costs."));
            return;
        }
        
        final Map<Period, Long> profitAdditionsAccountValues = calculateValueMap(bookingPeriod, incomingValue,
                profitAdditionsValue, 1, new DataProviderIteratorCreator() {
                    @Override
                    public Iterator<? extends RelationValueCalculator.DataProvider> create() {
                        return relation.getProfitAdditionsAccountEntriesIterator();
                    }
                }, noPostingWithTransactionCurrency);
        doBookValueMap(bookingData, profitAdditionsAccountValues, bookingPeriod, 1, detail.getBookableAccount(), null, detail.getLegalEntityPartner(), noPostingWithTransactionCurrency);
    }

    private boolean hasValidAccount() {
        return detail != null && detail.getBookableAccount() != null;
    }
}
