/*
 * Collects the amounts booked in one booking period and sums them per combination of profit
 * center, transaction type, partner, account, account type and booking text. add looks that
 * combination up as a ValueKey in a HashMap. It either adds to the stored Value or stores a new
 * one. iterator hands out the stored Values sorted by Value.compareTo.
 */
package com.calnolio.summa.parser.util.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class PeriodValues {

    private final BookingPeriod period;
    private final Map<ValueKey, Value> values = new HashMap<>();

    PeriodValues(BookingPeriod period) {
        this.period = period;
    }

    ValueIterator iterator() {
        // returns a sorted iterator of the values
        ArrayList<Value> values = new ArrayList<>(this.values.values());
        Collections.sort(values);
        return new ValueListIterator(values);
    }

    BookingPeriod getPeriod() {
        return period;
    }

    /**
     * Example: two calls with the same six dimensions and amounts 10.0 and 5.0 leave one Value of
     * 15.0. A difference in any single dimension, booking text included, keeps two separate
     * Values.
     */
    void add(ProfitCenter profitCenter, TransactionType transactionType, LegalEntityPartner legalEntityPartner,
             Account account, String accountType, double value, String bookingText) {
        // adds values and sums up existing values
        ValueKey valueKey = new ValueKey(profitCenter, transactionType, legalEntityPartner, account, accountType, bookingText);
        Value existingValue = values.get(valueKey);
        // A missing key means this is the first amount for the combination, so the Value starts
        // with this amount.
        if (existingValue == null) {
            existingValue = new Value(profitCenter, transactionType, legalEntityPartner, account, accountType,
                    value, bookingText);
            this.values.put(valueKey, existingValue);
        } else {
            existingValue.addValue(value);
        }
    }

    /**
     * Immutable map key over the same six fields that Value.equals uses. The amount is left out,
     * so summed amounts never change a key. Any field may be null.
     */
    private static final class ValueKey {
        private final Account account;
        private final String accountType;
        private final ProfitCenter profitCenter;
        private final TransactionType transactionType;
        private final LegalEntityPartner legalEntityPartner;
        private final String bookingText;


        private ValueKey(ProfitCenter profitCenter, TransactionType transactionType,
                         LegalEntityPartner legalEntityPartner, Account account, String accountType, String bookingText) {
            this.account = account;
            this.accountType = accountType;
            this.profitCenter = profitCenter;
            this.transactionType = transactionType;
            this.legalEntityPartner = legalEntityPartner;
            this.bookingText = bookingText;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // getClass comparison means only exact ValueKey instances can match.
            if (o == null || getClass() != o.getClass()) return false;

            ValueKey valueKey = (ValueKey) o;

            // Each field is compared null-safely: two nulls are equal, and null never equals a
            // non-null value.
            if (account != null ? !account.equals(valueKey.account) : valueKey.account != null) return false;
            if (accountType != null ? !accountType.equals(valueKey.accountType) : valueKey.accountType != null)
                return false;
            if (bookingText != null ? !bookingText.equals(valueKey.bookingText) : valueKey.bookingText != null)
                return false;
            if (legalEntityPartner != null ? !legalEntityPartner.equals(valueKey.legalEntityPartner) : valueKey.legalEntityPartner != null)
                return false;
            if (profitCenter != null ? !profitCenter.equals(valueKey.profitCenter) : valueKey.profitCenter != null)
                return false;
            if (transactionType != null ? !transactionType.equals(valueKey.transactionType) : valueKey.transactionType != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same fields as equals with the 31 multiplier, hashing null as 0, so
            // equal keys always share a hash.
            int result = account != null ? account.hashCode() : 0;
            result = 31 * result + (accountType != null ? accountType.hashCode() : 0);
            result = 31 * result + (profitCenter != null ? profitCenter.hashCode() : 0);
            result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
            result = 31 * result + (legalEntityPartner != null ? legalEntityPartner.hashCode() : 0);
            result = 31 * result + (bookingText != null ? bookingText.hashCode() : 0);
            return result;
        }
    }

    /**
     * Adapts a java.util.Iterator to ValueIterator. Past the end, next fails as the list iterator
     * does, with NoSuchElementException.
     */
    private static class ValueListIterator implements ValueIterator {
        private Iterator<Value> iterator;

        private ValueListIterator(List<Value> values) {
            iterator = values.iterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Value next() {
            return iterator.next();
        }
    }


}
