/*
 * Lets an implementer report the one transaction currency it uses, declared as never null.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import org.jetbrains.annotations.NotNull;

public interface SingleTransactionCurrencyCapable {
    @NotNull TransactionCurrency getTransactionCurrency();
}
