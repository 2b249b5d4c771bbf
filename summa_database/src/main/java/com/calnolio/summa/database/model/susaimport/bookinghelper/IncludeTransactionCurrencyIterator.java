package com.calnolio.summa.database.model.susaimport.bookinghelper;

import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.Iterator;
import java.util.NoSuchElementException;

import ln.base_util.EqualsAndHashCodeUtil;

/**
 A utility Iterator to enrich a given Iterator of TransactionCurrency with another TransactionCurrency instance.
 If this Instance is already part of the embedded Iterator it will not be returned again;
 */
class IncludeTransactionCurrencyIterator implements Iterator <TransactionCurrency> {

    private final Iterator<TransactionCurrency> currencies;
    /**
     * Pending extra currency; cleared once it has been seen in the wrapped iterator or returned at
     * the end.
     */
    private TransactionCurrency skipCurrency;

    IncludeTransactionCurrencyIterator(TransactionCurrency skipCurrency, Iterator<TransactionCurrency> transactionCurrencyIterator) {
        this.skipCurrency = skipCurrency;
        this.currencies = transactionCurrencyIterator;
    }

    @Override
    public boolean hasNext() {
        // Stays true after the wrapped iterator is exhausted while the extra currency is still
        // pending.
        return currencies.hasNext() || skipCurrency != null;
    }

    @Override
    public TransactionCurrency next() {
        // Example: wrapped A, B with extra C yields A, B, C; with extra B it yields A, B.
        if (currencies.hasNext()) {
            final TransactionCurrency currency = currencies.next();
            if (skipCurrency == null || (!EqualsAndHashCodeUtil.equals(currency, skipCurrency))) {
                return currency;
            }
            skipCurrency = null;
            return currency;
        } else if (skipCurrency != null) {
            final TransactionCurrency returnCurrency = skipCurrency;
            skipCurrency = null;
            return returnCurrency;
        }
        throw new NoSuchElementException();
    }
}
