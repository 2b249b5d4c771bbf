/*
 * Business events booked through the legal consolidation wizard, which carry one transaction
 * currency and name the profit center for the booking.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.summa.database.model.businessevent.SingleTransactionCurrencyCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;

public interface LegalConsolidationWizardBE extends SingleTransactionCurrencyCapable {

    /**
     * @return the profit center used for the booking
     */
    ProfitCenter getProfitCenterForBooking();
}
