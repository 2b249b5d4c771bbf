package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is a helper that collects dependencies of business events for which no-booking entries are created.
 * 
 * 
 */
final class EntryRegistrationHelper {
    /**
     * A set, so registering the same business event and dependency twice yields a single
     * no-booking entry. Equality is that of RegistrationKey.
     */
    private final Set<RegistrationKey> keys = new HashSet<RegistrationKey>();

    /**
     * Adds a dependency, identified by attributes of the {@code BusinessEvent}, to this registration helper.
     * 
     * @param businessEvent the business event to register the dependency for
     * @param account the dependency to register
     */
    void addAccountKey(BusinessEvent businessEvent, Account account) {
        keys.add(new RegistrationKey(businessEvent, account));
    }

    /**
     * Adds a dependency, identified by attributes of the {@code BusinessEvent}, to this registration helper.
     * 
     * @param businessEvent the business event to register the dependency for
     * @param partnerItem the dependency to register
     */
    void addPartnerItemKey(BusinessEvent businessEvent, LegalEntityPartnerItem partnerItem) {
        keys.add(new RegistrationKey(businessEvent, partnerItem));
    }

    /**
     * Adds a dependency, identified by attributes of the {@code BusinessEvent}, to this registration helper.
     * 
     * @param businessEvent the business event to register the dependency for
     * @param profitCenter the dependency to register
     */
    void addProfitCenterKey(BusinessEvent businessEvent, ProfitCenter profitCenter) {
        keys.add(new RegistrationKey(businessEvent, profitCenter));
    }

    /**
     * Adds a dependency, identified by attributes of the {@code BusinessEvent}, to this registration helper.
     * 
     * @param businessEvent the business event to register the dependency for
     * @param transactionType the dependency to register
     */
    void addTransactionTypeKey(BusinessEvent businessEvent, TransactionType transactionType) {
        keys.add(new RegistrationKey(businessEvent, transactionType));
    }

    /**
     * Adds a dependency, identified by attributes of the {@code BusinessEvent}, to this registration helper.
     * 
     * @param businessEvent the business event to register the dependency for
     * @param valuationLevel the dependency to register
     */
    void addValuationLevelKey(BusinessEvent businessEvent, ValuationLevel valuationLevel) {
        keys.add(new RegistrationKey(businessEvent, valuationLevel));
    }

    /**
     * Adds a dependency, identified by attributes of the {@code BusinessEvent}, to this registration helper.
     * 
     * @param businessEvent the business event to register the dependency for
     * @param currency the dependency to register
     */
    void addCurrencyKey(BusinessEvent businessEvent, TransactionCurrency currency) {
        keys.add(new RegistrationKey(businessEvent, currency));
    }

    /**
     * Removes the dependencies, added to this helper, of the given business event that match the given actual
     * values.
     * 
     * @param businessEvent the business event to remove the dependencies for
     * @param actualValuationLevel the actual dependency
     * @param actualAccount the actual dependency
     * @param actualProfitCenter the actual dependency
     * @param actualPartnerItem the actual dependency
     * @param actualTransactionType the actual dependency
     * @param actualTransactionCurrency the actual dependency
     */
    void removeKeys(BusinessEvent businessEvent, ValuationLevel actualValuationLevel, Account actualAccount,
            ProfitCenter actualProfitCenter, LegalEntityPartnerItem actualPartnerItem,
            TransactionType actualTransactionType, TransactionCurrency actualTransactionCurrency) {
        // A key is removed only if both the business event and the actual value equal a registered
        // key. A null actual value matches only a key registered with null.
        keys.remove(new RegistrationKey(businessEvent, actualAccount));
        keys.remove(new RegistrationKey(businessEvent, actualPartnerItem));
        keys.remove(new RegistrationKey(businessEvent, actualProfitCenter));
        keys.remove(new RegistrationKey(businessEvent, actualTransactionType));
        keys.remove(new RegistrationKey(businessEvent, actualValuationLevel));
        keys.remove(new RegistrationKey(businessEvent, actualTransactionCurrency));
    }

    /**
     * Creates no-booking entries for all keys that were added to this helper and removes them from the helper
     * afterwards.
     * 
     */
    void createNoBookingEntries() {
        // HashSet order, so no-booking entries reach EntryManager in no defined order. Keys are
        // not removed during iteration; the helper is emptied after the loop.
        for (RegistrationKey key : keys) {
            EntryManager.addBookingEntry(key.createNoBookingEntry());
        }
        keys.clear();
    }

    /**
     * Pairs a business event with one dependency, which is whatever object was passed to one of
     * the add methods.
     */
    private static class RegistrationKey {
        private final BusinessEvent businessEvent;
        private final Identifiable info;

        public RegistrationKey(BusinessEvent businessEvent, Identifiable info) {
            this.businessEvent = businessEvent;
            this.info = info;
        }

        /**
         * The runtime type of info selects the createNoBookingExtent overload. Any type not listed
         * here throws IllegalStateException.
         */
        public BookingEntry createNoBookingEntry() {
            if (info instanceof ProfitCenter) return BookingEntry.createNoBookingExtent(businessEvent,
                    (ProfitCenter) info);
            if (info instanceof ValuationLevelDelta) return BookingEntry.createNoBookingExtent(businessEvent,
                    (ValuationLevelDelta) info);
            if (info instanceof TransactionType) return BookingEntry.createNoBookingExtent(businessEvent,
                    (TransactionType) info);
            if (info instanceof Account) return BookingEntry.createNoBookingExtent(businessEvent, (Account) info);
            if (info instanceof LegalEntityPartnerItem) return BookingEntry.createNoBookingExtent(businessEvent,
                    (LegalEntityPartnerItem) info);
            if (info instanceof TransactionCurrency) return BookingEntry.createNoBookingExtent(businessEvent,
                    (TransactionCurrency) info);
            throw new IllegalStateException("snh: unsupported class: " + info.getClass());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RegistrationKey)) return false;

            RegistrationKey that = (RegistrationKey) o;

            // Keys are equal when both the dependency and the business event are equal, with null
            // equal to null. This relies on their own equals.
            if (info != null ? !info.equals(that.info) : that.info != null) return false;
            if (businessEvent != null ? !businessEvent.equals(that.businessEvent) : that.businessEvent != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: 29 * hash(event) + hash(info), where null counts as 0. For
            // example, hashes 3 and 5 give 29 * 3 + 5 = 92.
            int result = businessEvent != null ? businessEvent.hashCode() : 0;
            result = 29 * result + (info != null ? info.hashCode() : 0);
            return result;
        }
    }
}
