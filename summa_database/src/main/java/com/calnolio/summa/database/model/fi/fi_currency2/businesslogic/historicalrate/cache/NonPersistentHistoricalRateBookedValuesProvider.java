/*
 * Keeps booked values for historical rates in an in-memory map that belongs to each provider
 * instance. Both methods turn their model objects into a NonPersistentBookingsKey built from six
 * object IDs and pass it, with the map, to HistoricalRatesBookedValuesDelegate. addBooking creates
 * a NonPersistentBookings entry the first time a key is used and stores the value at the expo
 * index for the display currency. getBookedValues returns that entry's array for a display
 * currency, or null when no booking was ever added for the key.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateBookedValuesProvider;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.key.NonPersistentBookingsKey;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value.NonPersistentBookings;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value.data.ImmutableOffsetLongArray;

import java.util.Map;

import ln.imdb.persistent.maps.PersistentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Non persistent version of booked values provider.
 */
public class NonPersistentHistoricalRateBookedValuesProvider implements HistoricalRateBookedValuesProvider {
    /**
     * Returns null when nothing was booked for this combination; otherwise the cached entry
     * supplies whatever it holds for displayCurrency.
     */
    @Nullable
    @Override
    public ImmutableOffsetLongArray getBookedValues(
            @NotNull ValuationLevel valuationLevel,
            @NotNull Account account,
            @NotNull ProfitCenter profitCenter,
            @NotNull TransactionCurrency currency,
            @NotNull DisplayCurrency displayCurrency,
            @NotNull LegalEntityPartner partner,
            @NotNull TransactionType type) {
        // The key gets its components in the same order as in addBooking (valuation level,
        // account, profit center, partner, type, transaction currency), although the parameters
        // arrive in a different order.
        return HistoricalRatesBookedValuesDelegate.getValues(
                new NonPersistentBookingsKey(
                        valuationLevel.getObjectID(),
                        account.getObjectID(),
                        profitCenter.getObjectID(),
                        partner.getObjectID(),
                        type.getObjectID(),
                        currency.getObjectID()),
                displayCurrency,
                bookingsMap);
    }

    /**
     * One map per instance, used only through the Map interface for the delegate's get and put; it
     * is initialised at construction even though it is declared after getBookedValues.
     */
    private final Map<NonPersistentBookingsKey, NonPersistentBookings> bookingsMap = new PersistentHashMap<>();

    /**
     * expo becomes the index inside the entry's array for displayCurrency, while
     * transactionCurrency becomes part of the key.
     */
    @Override
    public void addBooking(
            @NotNull ValuationLevelDelta target,
            int expo,
            @NotNull BookableAccount account,
            @NotNull ProfitCenter profitCenter,
            @NotNull LegalEntityPartner partner,
            @NotNull TransactionType type,
            @NotNull TransactionCurrency transactionCurrency,
            @NotNull DisplayCurrency displayCurrency,
            long value) {
        // The first key component is the delta's object ID, so a later getBookedValues call finds
        // this entry only when its ValuationLevel has that same object ID and the other five IDs
        // match too.
        HistoricalRatesBookedValuesDelegate.addValue(
                new NonPersistentBookingsKey(
                        target.getObjectID(),
                        account.getObjectID(),
                        profitCenter.getObjectID(),
                        partner.getObjectID(),
                        type.getObjectID(),
                        transactionCurrency.getObjectID()),
                value,
                displayCurrency,
                expo,
                bookingsMap,
                NonPersistentBookings::new);
    }
}
