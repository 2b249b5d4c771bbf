/*
 * Sets on the key each transaction currency booked for the current account in the current
 * financial area that fits the account. isApplicable filters on whether the account is a currency
 * account or a statistics account, and on whether its unit type calls for the technical percentage
 * or the technical quantity currency.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.value;

import com.calnolio.summa.database.accountvalue.database.BookedDimensionsUsage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.Currency2Model;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

final class TransactionCurrencyStep extends AbstractValueStep<TransactionCurrency> {

    private final BookedDimensionsUsage bookedDimensionsUsage;

    TransactionCurrencyStep(@NotNull MutableValueKey key, @NotNull BookedDimensionsUsage bookedDimensionsUsage) {
        super(key);

        this.bookedDimensionsUsage = bookedDimensionsUsage;
    }

    @Override
    void applyValue(@NotNull TransactionCurrency value, @NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams) {
        key.setTransactionCurrency(value);
    }

    @Override
    @NotNull List<@NotNull TransactionCurrency> loadValues(@NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams) {
        Account account = (Account) key.getValueHolder();
        boolean statisticsBook = account.isStatisticBook();

        // The statistic-book flag is read once and shared by the filter. The result is a list, so
        // any duplicates returned by the usage lookup would be kept.
        return bookedDimensionsUsage.getBookedTransactionCurrencies(account, additionalParams.getFinancialArea(),
                true).stream().filter(trcy -> isApplicable(account, trcy, statisticsBook))
                .collect(Collectors.toList());
    }

    private static boolean isApplicable(@NotNull Account account, @NotNull TransactionCurrency transactionCurrency,
                                 boolean isStatisticAccount) {
        boolean isTechnicalTrcy = transactionCurrency.isTechnicalTransactionCurrency();

        // Currency accounts need a non-technical currency and other accounts need a technical one,
        // so equal flags reject the currency.
        if (account.isCurrency() == isTechnicalTrcy) {
            return false;
        }
        // Combined with the check above, a non-currency account that is not a statistics account
        // is left with no currency at all.
        if (!isStatisticAccount && isTechnicalTrcy) {
            return false;
        }

        AccountType accountType = account.getAccountType();
        // A missing account type gives unit type 0, which matches neither branch below.
        byte unitType = accountType != null ? accountType.getUnitType() : 0x0;
        // Compared by identity against the model's technical currencies.
        boolean isPercentage = transactionCurrency == Currency2Model.getCurrent()
                .getTechnicalPercentageTransactionCurrency();
        boolean isQuantity = transactionCurrency == Currency2Model.getCurrent()
                .getTechnicalQuantityTransactionCurrency();

        // unit type 12: percentage, 13: quantity
        if ((unitType == 12) && !isPercentage) {
            return false;
        }
        else if ((unitType == 13) && !isQuantity) {
            return false;
        }

        return true;
    }
}
