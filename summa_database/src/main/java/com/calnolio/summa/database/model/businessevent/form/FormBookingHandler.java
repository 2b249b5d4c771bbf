package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import ln.base_data.i18n.UIUnicodeData;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the bookings and object registrations a form business event produces. Problems are
 * reported through addMissingProperty, and isValid summarizes them.
 */
public interface FormBookingHandler
{
    /**
     * The register methods announce objects the event refers to; they create no entries
     * themselves.
     */
    void registerAccount(Account account);
    void registerLegalEntityPartner(LegalEntityPartnerItem legalEntityPartnerItem);
    void registerProfitCenter(ProfitCenter profitCenter);
    void registerValuationLevel(ValuationLevelDelta valuationLevelDelta);
    void registerTransactionType(TransactionType transactionType);
    void registerTransactionCurrency(TransactionCurrency transactionCurrency);

    /**
     * Adds an entry to the business event entries.
     *
     * @param bookableAccount the account
     * @param profitCenter the profit center
     * @param transactionType the transaction type
     * @param legalEntityPartnerItem the LEP
     * @param eventDate date when the entry occurred
     * @param numTransactionCurrenyMicroUnits the value in transaction currency micro units
     */
    void addBooking(BookableAccount bookableAccount,
                    ProfitCenter profitCenter,
                    TransactionType transactionType,
                    LegalEntityPartnerItem legalEntityPartnerItem,
                    @NotNull Date eventDate,
                    long numTransactionCurrenyMicroUnits);

    /**
     * Adds an automatic counter entry to the business event entries.
     *
     * @param bookableAccount the account
     * @param profitCenter the profit center
     * @param transactionType the transaction type
     * @param legalEntityPartnerItem the LEP
     * @param eventDate date when the entry occurred
     * @param numTransactionCurrenyMicroUnits the value in transaction currency micro units
     */
    void addAutoBooking(BookableAccount bookableAccount,
                        ProfitCenter profitCenter,
                        TransactionType transactionType,
                        LegalEntityPartnerItem legalEntityPartnerItem,
                        @NotNull Date eventDate,
                        long numTransactionCurrenyMicroUnits);

    /**
     * Records a problem that blocks the form. In DefaultFormBookingHandler, any recorded property
     * makes isValid false and is never removed.
     */
    void addMissingProperty(@NotNull UIUnicodeData missingProperty);

    /**
     * In DefaultFormBookingHandler, true only while no missing property has been recorded.
     */
    boolean isValid();
}
