/*
 * Provides the shared booking steps for relation bookers. A value map holding one saldo for the
 * booking period is built from a relation's entries, then scaled, rounded and posted to one
 * account through the booking handler. Subclasses supply the account details, the multiplier and
 * the data iterator.
 */
package com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.booker;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.AdditionalBookingData;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationCancellationBE;
import com.calnolio.summa.database.model.legalconsolidation.SchukoWizardBookingHandler;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.RelationValueCalculator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class AbstractRelationBooker  {

    /**
     * These three fields are shared by every booking made by one booker instance. profitCenter may
     * be null, in which case no profit center is registered.
     */
    private final LegalConsolidationCancellationBE cancellationBE;
    private final SchukoWizardBookingHandler bookingHandler;
    private final ProfitCenter profitCenter;
    

    protected AbstractRelationBooker(
            final LegalConsolidationCancellationBE cancellationBE,
            final SchukoWizardBookingHandler bookingHandler, ProfitCenter profitCenter) {
        this.cancellationBE = cancellationBE;
        this.bookingHandler = bookingHandler;
        this.profitCenter = profitCenter;
    }


    /**
     * This is a factory rather than an iterator, so each calculation receives a fresh iterator
     * over the relation's entries.
     */
    interface DataProviderIteratorCreator {
        Iterator<? extends RelationValueCalculator.DataProvider> create();
    }

    /**
     * The returned map always holds exactly one entry, the saldo for toBookPeriod computed by
     * RelationValueCalculator.getSaldo. Callers that split or scale the map therefore handle a
     * single value.
     */
    protected Map<Period, Long> calculateValueMap(Month toBookPeriod, double incomingValue, double profitAdditionsValue, 
            double taxRateValue, final DataProviderIteratorCreator dataProviderIteratorCreator, boolean noPostingWithTransactionCurrency) {
           
        Map<Period, Long> result = new HashMap<Period, Long>();
        result.put(toBookPeriod, RelationValueCalculator.getSaldo(incomingValue, 
                profitAdditionsValue, taxRateValue, dataProviderIteratorCreator.create(), toBookPeriod, noPostingWithTransactionCurrency));
        return result;
    }

    /**
     * Profit center, account and partner are registered before the null-account and zero-value
     * checks, so registration happens even when nothing is booked. For a saldo switch account the
     * sign picks the target. For example, -150 goes to the debit switch account and 150 to the
     * credit switch account.
     */
    protected void doBookValueMap(
            final AdditionalBookingData bookingData, Map<Period, Long> valueMap, 
            Month bookingPeriod, double mul, BookableAccount account, TransactionType transactionType,
            LegalEntityPartnerItem lePartner, boolean noPostingWithTransactionCurrency) {
        if (profitCenter != null) {
            bookingHandler.registerProfitCenter(cancellationBE, profitCenter);
        }
        bookingHandler.registerAccount(cancellationBE, account);
        if (lePartner != null) {
            bookingHandler.registerLegalEntityPartner(cancellationBE, lePartner);
        }
        if (account == null) {
            return;
        }
        long valueToBook = calculateValueToBook(valueMap, mul, bookingPeriod, noPostingWithTransactionCurrency);
        if (valueToBook == 0) {
            return;
        }
        BookableAccount targetAccount = account;
        final LedgerSaldoSwitchHandler ledgerSaldoSwitchHandler = SummaRoot.current().getLedgerSaldoSwitchHandler();
        if (ledgerSaldoSwitchHandler.isAccountSaldoSwitchAccount(account)) {
            final BookableAccount debitSaldoSwitchAccount = ledgerSaldoSwitchHandler.getDebitSaldoSwitchAccount(account);
            final BookableAccount creditSaldoSwitchAccount = ledgerSaldoSwitchHandler.getCreditSaldoSwitchAccount(account);
            targetAccount = valueToBook < 0 ? debitSaldoSwitchAccount : creditSaldoSwitchAccount;
        }
        bookingHandler.addEntry(
                targetAccount,
                transactionType, lePartner,
                bookingPeriod, valueToBook, bookingData);
    }

    /**
     * The stored value is scaled by mul and then rounded with legacyRound. For example, 1000 with
     * mul -1 gives -1000. A period missing from the map yields 0, which doBookValueMap treats as
     * nothing to book.
     */
    protected long calculateValueToBook(Map<Period, Long> valueMap, double mul, Month periodToFind, boolean noPostingWithTransactionCurrency) {
        if (valueMap.containsKey(periodToFind)) {
            return MathUtil.legacyRound(valueMap.get(periodToFind) * mul, noPostingWithTransactionCurrency);
        }
        return 0;
    }

}
