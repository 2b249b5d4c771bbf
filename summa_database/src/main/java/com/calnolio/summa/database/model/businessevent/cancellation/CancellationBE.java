package com.calnolio.summa.database.model.businessevent.cancellation;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.time.Month;
import com.calnolio.permission.PermissionStore;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.legalconsolidation.SchukoStornoBookingData;

/**
 * Identifiable business event that creates cancellation bookings for a given month within one
 * financial area and time level.
 */
public interface CancellationBE extends Identifiable {

    /**
     * @return the month when this cancellation booking has to book
     */
    Month getCancellationMonth();

    FinancialArea getFinancialArea();

    TimeLevel getTimeLevel();

    /**
     * handler to collect mass storno bookings
     */
    public interface Handler {

        /**
         * Called once per cancellation booking entry; amount is a long value passed through as is.
         */
        void addEntry(Account account, ProfitCenter profitCenter, TransactionType transactionType, LegalEntityPartnerItem legalEntityPartner,
                long amount, SchukoStornoBookingData schukoStornoBookingData, TransactionCurrency transactionCurrency);
    }

    /**
     * Method to add cancellation bookings.
     * @param cancellationMonth the month to add the bookings for
     * @param cancellationHandler the handler collecting the bookings
     */
    void addCancellationBookings(Month cancellationMonth, Handler cancellationHandler);

    /**
     * Valuation level delta that the cancellation bookings are written to.
     */
    ValuationLevelDelta getBookingValuationLevel();
    
    /**
     * Permission is checked against the given store, not a current-user lookup.
     */
    boolean hasUserReadPermission(final PermissionStore permissionStore);

}
