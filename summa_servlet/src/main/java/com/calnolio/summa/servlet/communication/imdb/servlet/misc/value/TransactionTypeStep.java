/*
 * Sets on the key each non-query transaction type of the account's transaction category, encoded
 * as a one-element array holding its object ID.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.value;

import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

final class TransactionTypeStep extends AbstractValueStep<TransactionType> {

    TransactionTypeStep(@NotNull MutableValueKey key) {
        super(key);
    }

    @Override
    void applyValue(@NotNull TransactionType value, @NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams) {
        // A new one-element array is built for each value, so the key holds exactly one type id
        // per combination.
        key.setTransactionType(new long[]{value.getObjectID()});
    }

    @Override
    @NotNull List<@NotNull TransactionType> loadValues(@NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams) {
        Account account = (Account) key.getValueHolder();
        // Query transaction types are dropped, and the list keeps the category's order.
        return account.getTransactionCategory().getTransactionTypes().stream()
                .filter(type -> !type.isQueryTransactionType()).collect(Collectors.toList());
    }
}
