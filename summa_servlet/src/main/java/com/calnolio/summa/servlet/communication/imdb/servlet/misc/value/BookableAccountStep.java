/*
 * Loads the bookable accounts of the request's relevant ledgers and sets each one as the key's
 * value holder, which later steps cast to Account or BookableAccount.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.value;

import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.LoadedValueRequest;

import java.util.Set;
import java.util.stream.Collectors;

import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;

final class BookableAccountStep extends AbstractValueStep<BookableAccount> {

    private final LoadedValueRequest request;

    BookableAccountStep(@NotNull MutableValueKey key, @NotNull LoadedValueRequest request) {
        super(key);

        this.request = request;
    }

    @Override
    void applyValue(@NotNull BookableAccount value, @NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams) {
        // The value holder is overwritten on each pass and is not reset after the loop ends.
        key.setValueHolder(value);
    }

    @Override
    @NotNull Set<@NotNull BookableAccount> loadValues(@NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams) {
        // Walks every account under each root position and keeps only BookableAccount instances
        // whose position model is an AbstractLedger. Collecting into a set means an account
        // reached from two roots is visited once, as far as its equality allows.
        return request.getAllRootPositionsOfRelevantLedgers().stream()
                .flatMap(ledger -> IteratorUtil.buildStream(ledger.getAllAccountsIterator()))
                .filter(position -> position instanceof BookableAccount)
                .filter(position -> position.getPositionModel() instanceof AbstractLedger)
                .map(position -> (BookableAccount) position)
                .collect(Collectors.toSet());
    }
}
