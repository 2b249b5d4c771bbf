/*
 * Declares the currency setup of a persistent element: active transaction and display currencies,
 * a default transaction currency, and the currency conversions that link a transaction currency as
 * source to a display currency as target, split into active and inactive ones. Only the conversion
 * count check has a default; everything else is left to implementers.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.currencysupport;

import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.List;
import java.util.Set;

import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public interface CurrencySupport {

    @NotNull
    Set<TransactionCurrency> getAllActiveTransactionCurrencies();

    @NotNull
    TransactionCurrency getDefaultTransactionCurrency();

    @NotNull
    Set<DisplayCurrency> getAllActiveDisplayCurrencies();

    /**
     * The two display-currency lookups take the same argument and differ only in whether inactive
     * conversions contribute display currencies.
     */
    @NotNull
    Set<DisplayCurrency> getDisplayCurrenciesIncludingInactiveCurrencyConversions(@NotNull TransactionCurrency transactionCurrency);

    @NotNull
    Set<DisplayCurrency> getDisplayCurrenciesExcludingInactiveCurrencyConversions(@NotNull TransactionCurrency transactionCurrency);

    @NotNull
    Set<CurrencyConversion> getActiveCurrencyConversionsBySource(@NotNull TransactionCurrency transactionCurrency);

    @NotNull
    Set<CurrencyConversion> getActiveCurrencyConversionsByTarget(@NotNull DisplayCurrency displayCurrency);

    @NotNull
    List<CurrencyConversion> getInactiveCurrencyConversions();

    @NotNull
    List<CurrencyConversion> getActiveCurrencyConversions();

    default boolean hasMoreThanOneActiveCurrencyConversion() {
        // Returns true only for two or more active conversions, so a list of one or zero gives
        // false.
        return getActiveCurrencyConversions().size() > 1;
    }

    /**
     * May return null for a pair of currencies, so callers must check the result before using it.
     */
    @Nullable
    CurrencyConversion getActiveCurrencyConversion(@NotNull TransactionCurrency transactionCurrency, @NotNull DisplayCurrency displayCurrency);

    void setDefaultTransactionCurrency(@NotNull TransactionCurrency defaultTransactionCurrency);

    boolean existPartialValueStoring();

    boolean isPartialValueStoringActivatedFor(DisplayCurrency displayCurrency);
}
