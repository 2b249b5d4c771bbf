/*
 * Chooses the display currencies to evaluate for the key's current financial value holder,
 * transaction currency and account, and sets each one on the key. It relies on earlier steps in
 * the chain having set the value holder, the financial value holder and the transaction currency
 * on the key, and the financial area in the shared holder.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.value;

import com.calnolio.summa.database.accountvalue.database.BookedDimensionsUsage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.LoadedValueRequest;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DisplayCurrencyStep extends AbstractValueStep<DisplayCurrency> {

    private final LoadedValueRequest request;
    private final BookedDimensionsUsage bookedDimensionsUsage;

    DisplayCurrencyStep(@NotNull MutableValueKey key, @NotNull LoadedValueRequest request,
                        @NotNull BookedDimensionsUsage bookedDimensionsUsage) {
        super(key);

        this.request = request;
        this.bookedDimensionsUsage = bookedDimensionsUsage;
    }

    @Override
    void applyValue(@Nullable DisplayCurrency value, @NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams) {
        // A null value arrives here as the technical display currency and is set as is.
        key.setDisplayCurrency(value);
    }

    @Override
    @NotNull Set<@Nullable DisplayCurrency> loadValues(@NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams) {
        // The request's map entry for the current financial value holder is passed as non-null.
        // displayCurrenciesFor always builds a new HashSet, so the removal below never changes the
        // set held in that map.
        Set<DisplayCurrency> displayCurrencies = displayCurrenciesFor(request.getFinancialValueHolderToDisplayCurrenciesMap()
                .get(key.getFinancialValueHolder()), key.getTransactionCurrency());
        Set<DisplayCurrency> bookedDisplayCurrencies = bookedDimensionsUsage
                .getAllBookedDisplayCurrencies((Account) key.getValueHolder(), additionalParams.getFinancialArea());
        // The Technical Display Currency (null) should always be evaluated!
        displayCurrencies.removeIf(element -> element != null && !bookedDisplayCurrencies.contains(element));
        return displayCurrencies;
    }

    @NotNull
    private Set<@Nullable DisplayCurrency> displayCurrenciesFor(@NotNull Set<DisplayCurrency> currencies,
                                                                @NotNull TransactionCurrency transCurrency) {
        Set<DisplayCurrency> resultSet = new HashSet<>();
        if (transCurrency.isTechnicalTransactionCurrency()) {
            // A technical Transaction Currency only gets the technical (null) Display Currency
            resultSet.add(null);
            return resultSet;
        }
        // The checks run in order: a technical transaction currency yields {null}, a non-empty
        // selection is copied, and otherwise only the transaction currency's own display currency
        // is used.
        if (!currencies.isEmpty()) {
            resultSet.addAll(currencies);
            return resultSet;
        }

        // if no currency is selected or provided, assume transaction currency
        resultSet.add(transCurrency.getDisplayCurrency());
        return resultSet;
    }
}
