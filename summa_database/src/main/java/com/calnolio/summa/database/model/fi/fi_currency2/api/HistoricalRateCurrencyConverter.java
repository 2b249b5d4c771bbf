/*
 * Currency converter that also provides historical rates per display currency, either one at a
 * time or as a map from display-currency OID to rate, optionally merged with the default rates.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.api;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport.FinancialAreaCurrencySupport;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface HistoricalRateCurrencyConverter extends CurrencyConverter {

    double getRate(@NotNull DisplayCurrency pDisplayCurrency);

    /**
     * used in connection with getRate
     */
    @NotNull Map<Long, Double> getDisplayCurrencyOIDToRateMap();

    /**
     * Like {@link #getDisplayCurrencyOIDToRateMap()}, but also including the default rates.
     */
    @NotNull Map<Long, Double> getDisplayCurrencyOIDToRateMapIncludingDefaultRates(FinancialAreaCurrencySupport financialAreaCurrencySupport,
                                                                                   TransactionCurrency pTransactionCurrency);

}
