/*
 * Carries the inputs of one value query: the key, balancing difference values, account, months,
 * raw transaction type, query kind and statistic-book flag. getBookingTransactionType combines
 * these to pick the transaction type used for booking; the raw getter is package-private, so code
 * outside the package gets the type only through that method.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ValueQuery {
    @NotNull
    private final MutableValueKey mutableValueKey;

    /**
     * The array is stored and returned as given, so the caller and this query share the same
     * array.
     */
    @NotNull
    private final long[] balancingDifferenceValues;

    @NotNull
    private final BookableAccount account;

    @NotNull
    private final List<Month> months;

    @NotNull
    private final TransactionType transactionType;

    @NotNull
    private final ValueRequestQueryTransactionType queryTransactionType;

    private final boolean statisticBook;

    public ValueQuery(
        @NotNull MutableValueKey mutableValueKey, @NotNull long[] balancingDifferenceValues,
        @NotNull BookableAccount account, @NotNull List<Month> months, @NotNull TransactionType transactionType,
        @NotNull ValueRequestQueryTransactionType queryTransactionType, boolean statisticBook) {
        this.mutableValueKey = mutableValueKey;
        this.balancingDifferenceValues = balancingDifferenceValues;
        this.account = account;
        this.months = months;
        this.transactionType = transactionType;
        this.queryTransactionType = queryTransactionType;
        this.statisticBook = statisticBook;
    }

    @NotNull
    public MutableValueKey getMutableValueKey() {
        return mutableValueKey;
    }

    @NotNull
    public long[] getBalancingDifferenceValues() {
        return balancingDifferenceValues;
    }

    @NotNull
    public List<Month> getMonths() {
        return months;
    }

    @NotNull
    TransactionType getTransactionType() {
        return transactionType;
    }

    @NotNull
    public ValueRequestQueryTransactionType getQueryTransactionType() {
        return queryTransactionType;
    }

    @NotNull
    public BookableAccount getAccount() {
        return account;
    }

    public boolean isStatisticBook() {
        return statisticBook;
    }

    @NotNull
    public TransactionType getBookingTransactionType() {
        // Three cases: a statistic book keeps the raw type; a saldo query (SALDO_START or
        // SALDO_END) maps to an initial consolidation type; a delta query keeps the raw type. The
        // statistic check comes first, so a statistic book with a saldo query also keeps the raw
        // type.
        TransactionType rawTransactionType = getTransactionType();
        if (isStatisticBook()) {
            return rawTransactionType;
        } else if (getQueryTransactionType().isQueryTypeSaldo()) {
            // The default type is resolved through the account's transaction category default
            // group, not through the type's own group.
            if (rawTransactionType.isDefaultTransactionType()) {
                return getAccount().getTransactionCategory().getDefaultTransactionGroup()
                        .getInitialConsolidationTransactionType();
            } else {
                return rawTransactionType.getTransactionGroup().getInitialConsolidationTransactionType();
            }
        } else {
            return rawTransactionType;
        }
    }
}
