/*
 * Reads and collects the booked values used for historical-rate translation. getBookedValues looks
 * up an immutable offset long array for one combination of valuation level, account, profit
 * center, currencies, partner and transaction type. addBooking records a single long value under a
 * valuation level delta, a period index and the same kinds of keys.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.api;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value.data.ImmutableOffsetLongArray;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HistoricalRateBookedValuesProvider {

    /**
     * The result is nullable, so callers must handle the case where there is no data. All seven
     * key parameters must be non-null.
     */
    @Nullable ImmutableOffsetLongArray getBookedValues(@NotNull ValuationLevel pValuationLevel,
                                                       @NotNull Account pAccount,
                                                       @NotNull ProfitCenter pProfitCenterTo,
                                                       @NotNull TransactionCurrency pTransactionCurrency,
                                                       @NotNull DisplayCurrency pDisplayCurrency,
                                                       @NotNull LegalEntityPartner pPartner,
                                                       @NotNull TransactionType pTransactionTypeFrom);



    /**
     * Bookings take a BookableAccount and a ValuationLevelDelta, while reads take the broader
     * Account and ValuationLevel. pPeriodIndexFrom is a plain int with no declared range.
     */
    void addBooking(@NotNull ValuationLevelDelta pValuationLevelDelta,
                    int pPeriodIndexFrom,
                    @NotNull BookableAccount pBookableAccountFrom,
                    @NotNull ProfitCenter pProfitCenterFrom,
                    @NotNull LegalEntityPartner pPartnerFrom,
                    @NotNull TransactionType pTransactionTypeFrom,
                    @NotNull TransactionCurrency pTransactionCurrency,
                    @NotNull DisplayCurrency pDisplayCurrency,
                    long pValue);

}
