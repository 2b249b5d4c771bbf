package com.calnolio.summa.database.model.businessevent;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.EntryExtentEnhancer;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConverter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;

import ln.base_data.time.point.Date;
import ln.base_util.ArrayUtil;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handler object for updating booking entries in business events.
 * During the update process, previous booking entries are reused whenever possible.
 */
public class EntryUpdateHandler {

    private final Map<BEHandlerKey, BEHandler> handlerCache = new UnifiedMap<>();
    /**
     * Collects cancelled and new entries until reset persists them.
     */
    private final EntryExtentMap extentMap = new EntryExtentMap();
    private final EntryExtentEnhancer extentEnhancer;
    private final EntryUpdateValidator validator;
    /**
     * Only resetEntryCount sets this back to zero; reset does not.
     */
    private int entryCount;
    /**
     * Earliest affected month. It stays null until an entry is added or a booked entry is
     * cancelled, and reset does not clear it.
     */
    private Month lastMonth;

    /**
     * Creates a new handler.
     * @param level  the time level; no extent enhancer is created for archived levels
     * @param validator  the validator that tracks added and cancelled entries
     */
    public EntryUpdateHandler(TimeLevel level, @NotNull EntryUpdateValidator validator) {
        // The default filter accepts every value key.
        this(level, validator, key -> true);
    }

    /**
     * Creates a new handler.
     * @param level  the time level; no extent enhancer is created for archived levels
     * @param validator  the validator that tracks added and cancelled entries
     * @param entryFilter the filter on value keys passed to the extent enhancer
     */
    public EntryUpdateHandler(TimeLevel level, @NotNull EntryUpdateValidator validator, Predicate<MutableValueKey> entryFilter) {
        // No enhancer is created for archived levels, and getEntryExtentEnhancer then returns
        // null.
        this.extentEnhancer = !level.isArchived() ? new EntryExtentEnhancer(entryFilter) : null;
        this.validator = validator;
    }

    /**
     * Returns the cached interface object for creating booking entries of the given business event and delta.
     * @param be  the business event to which the entries belong
     * @param delta  the booking type / valuation level delta
     * @return the handler for the input business event
     */
    public BEHandler getBEHandler(BusinessEvent be, ValuationLevelDelta delta) {
        // Handlers are cached per business event and delta object ID until reset clears the cache.
        BEHandlerKey key = new BEHandlerKey(be, delta);
        BEHandler result = handlerCache.get(key);
        if (result == null) {
            result = new BEHandler(be, delta);
            handlerCache.put(key, result);
        }
        return result;
    }

    /**
     * Registers the account that is currently used by the update process.
     * @param account  the account whose entries are currently managed
     */
    public void registerAccount(BusinessEvent businessEvent, Account account) {
        try {
            // A null account fails the instanceof test and reaches the exception branch, whose
            // message prints null for the class.
            if (account instanceof BookableAccount) {
                extentMap.registerAccount2(businessEvent, account);
            } else {
                throw new IllegalArgumentException("Account " + account + " is not a Bookable Account (" +
                        (account != null ? account.getClass().getName() : null) + ", BE: " + businessEvent + ", Class: " + businessEvent.getClass() + ").");
            }
        } catch (IllegalArgumentException iae) {
            throw wrapIllegalArgument(iae);
        }
    }

    /**
     * Registers the legal entity partner that is currently used by the update process.
     * @param businessEvent  the business event whose entries are currently managed
     */
    public void registerLegalEntityPartnerValueProvider(BusinessEvent businessEvent, LegalEntityPartnerItem valueProvider) {
        try {
            // This throws UnsupportedOperationException, which the catch below does not intercept.
            // A null valueProvider fails with a NullPointerException.
            if (valueProvider.isQuery())
                throw new UnsupportedOperationException("LEP is QueryLEP: " + valueProvider + ", BEClass: "+businessEvent.getClass());
        } catch (IllegalArgumentException iae) {
            throw wrapIllegalArgument(iae);
        }
        extentMap.registerPartner(businessEvent, valueProvider);
    }

    /**
     * Registers the profit center that is currently used by the update process.
     * @param businessEvent  the business event whose entries are currently managed
     */
    public void registerProfitCenter(BusinessEvent businessEvent, ProfitCenter profitCenter) {
        try {
            if (profitCenter == null) {
                throw new IllegalArgumentException("No ProfitCenter set!");
            }
        } catch (IllegalArgumentException iae) {
            throw wrapIllegalArgument(iae);
        }
        extentMap.registerProfitCenter2(businessEvent, profitCenter);
    }

    /**
     * Registers the valuation level that is currently used by the update process.
     * @param businessEvent  the business event whose entries are currently managed
     */
    public void registerValuationLevel(BusinessEvent businessEvent, ValuationLevelDelta delta) {
        try {
            if (delta == null) {
                throw new IllegalArgumentException("No Valuationlevel set!");
            }
        } catch (IllegalArgumentException iae) {
            throw wrapIllegalArgument(iae);
        }
        extentMap.registerValuationLevel2(businessEvent, delta);
    }

    /**
     * Registers the transaction type that is currently used by the update process.
     * @param businessEvent  the business event whose entries are currently managed
     * @param transactionType  the transaction type whose entries are currently managed
     */
    public void registerTransactionType(BusinessEvent businessEvent, TransactionType transactionType) {
        try {
            // Only bookable transaction types are registered for no-booking entries; any other
            // type raises an IllegalArgumentException.
            if (transactionType.isBookable()) {
                extentMap.registerTransactionType2(businessEvent, transactionType);
            } else {
                throw new IllegalArgumentException("TransactionType " + transactionType + " is not a Bookable TransactionType (" +
                        transactionType.getClass().getName() + ", BE: " + businessEvent + ", Class: " + businessEvent.getClass() + ").");
            }
        } catch (IllegalArgumentException iae) {
            throw wrapIllegalArgument(iae);
        }

    }

    /**
     * Registers the transaction currency that is currently used by the update process.
     * @param businessEvent  the business event whose entries are currently managed
     * @param transactionCurrency  the transaction currency whose entries are currently managed
     */
    public void registerTransactionCurrency(BusinessEvent businessEvent, TransactionCurrency transactionCurrency) {
        try {
            // The all-currencies and default-currency markers are rejected here. addEntry, by
            // contrast, resolves the default marker itself.
            if (transactionCurrency.isAllTransactionCurrencies() ||
                transactionCurrency.isDefaultTransactionCurrency()) {
                throw new IllegalArgumentException("TransactionCurrency " + transactionCurrency + " is not a Bookable TransactionCurrency (" +
                        transactionCurrency.getClass().getName() + ", BE: " + businessEvent + ", Class: " + businessEvent.getClass() + ").");
            } else {
                extentMap.registerTransactionCurrency2(businessEvent, transactionCurrency);
            }
        } catch (IllegalArgumentException iae) {
            throw wrapIllegalArgument(iae);
        }

    }

    /**
     * Creates a new entry or reuses a cancelled entry with the given attributes.
     */
    public void addEntry(BusinessEvent businessEvent, ValuationLevelDelta delta, Account account, ProfitCenter profitCenter,
                         @NotNull Date day, TransactionType transactionType, LegalEntityPartnerItem valueProvider,
                         @Nullable CurrencyConverter currencyConverter, long value, @Nullable AdditionalBookingData additionalBookingData,
                         TransactionCurrency transactionCurrency, boolean isCarriedForwardOfTypeDelta) {
        SummaRoot currentSerializer = SummaRoot.current();

        // resolve default profit center depending on the business event
        if (profitCenter == null) {
            // A missing profit center falls back to the default of the journal's financial area. A
            // FinancialArea passed as profit center is replaced by its own default, so it is not
            // used directly.
            profitCenter = businessEvent.getJournal().getFinancialArea().getDefaultProfitCenter();
        }
        else if (profitCenter instanceof FinancialArea) {
            FinancialArea financialArea = (FinancialArea) profitCenter;
            profitCenter = financialArea.getDefaultProfitCenter();
        }

        // replace the default currency marker by the profit center's default currency
        if (transactionCurrency.isDefaultTransactionCurrency()) {
            // Must run after profit center resolution, because the default currency comes from the
            // resolved profit center.
            transactionCurrency = profitCenter.getCurrencySupport().getDefaultTransactionCurrency();
        }

        // resolve the bookable currency for the account
        TransactionCurrency
                bookableTransactionCurrency = currentSerializer.getCurrencyFacade().getBookableTransactionCurrency(account, transactionCurrency);
        try {

            // The bookable currency is stored, not the requested one. A null transaction type or
            // partner becomes the model default, and these resolved values also form the reuse key
            // and the keys withdrawn from registration.
            BookingEntry newEntry = extentMap.createOrReuseEntry(businessEvent, account, delta, profitCenter, day.getDateAsInteger(),
                    transactionType == null ? currentSerializer.getTransactionTypeModel().getDefaultTransactionType() : transactionType,
                    valueProvider == null ? currentSerializer.getLegalEntityPartnerFacade().getDefaultLegalEntityPartner() : valueProvider,
                    currencyConverter, value, additionalBookingData, bookableTransactionCurrency, isCarriedForwardOfTypeDelta);

            // The validator sees reused entries as well as new ones.
            validator.addEntry(newEntry);
            // track the earliest affected month
            if (lastMonth == null || lastMonth.after(LisaTimeUtil.dateToLisaDay(day).toMonth())) {
                // lastMonth keeps the earliest affected month and is only replaced by a month that
                // lies before it.
                lastMonth = LisaTimeUtil.dateToLisaDay(day).toMonth();
            }

            // Archived levels have no enhancer, so they produce no value updates.
            if (extentEnhancer != null) {
                extentEnhancer.createUpdates(newEntry);
            }
        } catch (IllegalArgumentException iae) {
            throw wrapIllegalArgument(iae);
        }
        // Counts reused and new entries alike, and only on success. An exception thrown earlier
        // leaves the count unchanged.
        entryCount++;
    }

    /**
     * Cancels the given booking entry.
     */
    public void cancelEntry(BookingEntry bookingEntry) {
        try {
            extentMap.cancelEntry2(bookingEntry);
            // No-booking entries still pass through cancelEntry2, so they are reused or removed
            // like the rest. They affect neither lastMonth, the enhancer nor the validator.
            if (!bookingEntry.isNoBooking()) {
                // track the earliest affected month
                if (lastMonth == null || lastMonth.after(LisaTimeUtil.dateToLisaDay(bookingEntry.getDay()).toMonth()))
                    lastMonth = LisaTimeUtil.dateToLisaDay(bookingEntry.getDay()).toMonth();

                if (extentEnhancer != null) {
                    extentEnhancer.cancelUpdates(bookingEntry);
                }
            }
        } catch (IllegalArgumentException iae) {
            throw wrapIllegalArgument(iae);
        }

        // Runs only after the extent map has accepted the cancellation, so the validator never
        // sees an entry whose cancellation failed there.
        try {
            if (!bookingEntry.isNoBooking()) {
                validator.cancelEntry(bookingEntry); // no-bookings are not passed to the validator
            }
        } catch (IllegalArgumentException iae) {
            throw wrapIllegalArgument(iae);
        }
    }

    /**
     * Validates, persists the collected entries and resets caching structures.
     */
    void reset() {
        // Validation must come before clearing because it works on what the validator collected.
        // If it throws, nothing is persisted and every cache keeps its state.
        validator.validate();
        // Handlers hold nothing beyond their event and delta, so clearing only drops the cache.
        handlerCache.clear();
        // Persists new entries, removes unreused cancelled ones and creates no-booking entries,
        // then leaves both maps empty.
        extentMap.clearEntries();
        validator.clear();
    }

    /**
     * Cancels all existing entries that match the specified filter.
     * @param businessEvent  the business event to which the entries belong
     * @param bookingEntryFilter  an optional filter by which entries will be handled
     */
    void cancelEntries(BusinessEvent businessEvent, @Nullable BookingEntryFilter bookingEntryFilter) {
        try {
            // No-booking entries are included so that they too are cancelled and then either
            // reused or removed.
            Iterator<BookingEntry> allBEntries = EntryManager.getFilteredEntriesIncludingNoBookings(businessEvent, bookingEntryFilter);
            while (allBEntries.hasNext()) {
                BookingEntry origBEntry = allBEntries.next();
                cancelEntry(origBEntry);
            }
        } catch (IllegalArgumentException iae) {
            throw wrapIllegalArgument(iae);
        }
    }

    /**
     * Returns the entry counter.
     * @return the total amount of entries
     */
    int getEntryCount() {
        return entryCount;
    }

    /**
     * Returns useful statistics for debug purposes.
     * @return a string containing the statistic info
     */
    String getStatistics() {
        return entryCount + " Entries. Created (Simple): " + extentMap.createdSimpleCount
                + ", Created (Extended): " + extentMap.createdExtendedCount + ", Deleted: "
                + extentMap.deletedCount + ", Modified: " + extentMap.modifiedCount + ", DoNothing: " + extentMap.doNothingCount;
    }

    /**
     * Resets the entry counter.
     */
    void resetEntryCount() {
        entryCount = 0;
    }

    /**
     * Returns the earliest month that has been affected during the update process thus far.
     */
    Month getLastMonth() {
        return lastMonth;
    }

    public EntryExtentEnhancer getEntryExtentEnhancer() {
        return extentEnhancer;
    }

    /**
     * Returns the given exception unchanged.
     */
    private static IllegalArgumentException wrapIllegalArgument(IllegalArgumentException iae) {
        // Returns the same instance, so every catch-and-rethrow in this class passes the original
        // exception and its stack trace through.
        return iae;
    }

    /**
     * Central interface object for creating booking entries of one business event and valuation level delta.
     */
    public class BEHandler {

        // [immutable]
        private final BusinessEvent event;
        private final ValuationLevelDelta delta;

        public BEHandler(BusinessEvent event, ValuationLevelDelta delta) {
            this.event = event;
            this.delta = delta;
        }

        /**
         * Creates or reuses a booking entry.
         */
        public void addEntry(Account account, ProfitCenter profitCenter, @NotNull Date day, TransactionType transactionType,
                             LegalEntityPartnerItem legalEntityPartner, long value, TransactionCurrency transactionCurrency) {
            // The shorter overloads pass null for the converter and the additional booking data
            // and false for carried-forward, which yields a plain BookingEntry.
            addEntry(account, profitCenter, day, transactionType, legalEntityPartner, value, null, null, transactionCurrency);
        }

        /**
         * Creates or reuses a booking entry.
         */
        public void addEntry(Account account, ProfitCenter profitCenter, @NotNull Date day, TransactionType transactionType,
                             LegalEntityPartnerItem legalEntityPartner, long value, AdditionalBookingData additionalBookingData,
                             TransactionCurrency transactionCurrency) {
            addEntry(account, profitCenter, day, transactionType, legalEntityPartner, value, null, additionalBookingData, transactionCurrency);
        }

        /**
         * Creates or reuses a booking entry.
         */
        public void addEntry(Account account, ProfitCenter profitCenter, @NotNull Date day, @Nullable TransactionType transactionType,
                             @Nullable LegalEntityPartnerItem legalEntityPartner, long value, @Nullable CurrencyConverter currencyConverter,
                             @Nullable AdditionalBookingData additionalBookingData, TransactionCurrency transactionCurrency) {
            addEntry(account, profitCenter, day, transactionType, legalEntityPartner, value, currencyConverter, additionalBookingData, transactionCurrency, false);
        }

        /**
         * Creates or reuses a booking entry.
         */
        public void addEntry(Account account, ProfitCenter profitCenter, @NotNull Date day, @Nullable TransactionType transactionType,
                             @Nullable LegalEntityPartnerItem legalEntityPartner, long value, @Nullable CurrencyConverter currencyConverter,
                             @Nullable AdditionalBookingData additionalBookingData, TransactionCurrency transactionCurrency,
                             boolean isCarriedForwardOfTypeDelta) {
            // Resolve profit center parameter
            profitCenter = resolveCenter(profitCenter);
            EntryUpdateHandler.this.addEntry(event, delta, account, profitCenter, day, transactionType, legalEntityPartner, currencyConverter,
                    value, additionalBookingData, transactionCurrency, isCarriedForwardOfTypeDelta);
        }


        /**
         * Only null is resolved here. A FinancialArea is replaced by its default later, in the
         * outer addEntry.
         */
        private ProfitCenter resolveCenter(ProfitCenter profitCenter) {
            return profitCenter == null
                    ? event.getJournal().getFinancialArea().getDefaultProfitCenter()
                    : profitCenter;
        }
    }


    /**
     * Holds the object IDs of a business event and a valuation level delta.
     */
    private static class BEHandlerKey {
        private final long eventId;
        private final long deltaId;

        /**
         * Only object IDs are kept, so different instances with equal IDs share one cached
         * handler.
         */
        BEHandlerKey(BusinessEvent businessEvent, ValuationLevelDelta delta) {
            this.eventId = businessEvent.getObjectID();
            this.deltaId = delta.getObjectID();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof BEHandlerKey)) {
                return false;
            }
            BEHandlerKey otherKey = (BEHandlerKey) other;
            return this.eventId == otherKey.eventId && this.deltaId == otherKey.deltaId;
        }

        @Override
        public int hashCode() {
            // Same folding as in EntryExtentKey. For example, eventId 3 and deltaId 7 hash to 29 *
            // 3 + 7 = 94.
            return 29 * (int) (eventId ^ (eventId >>> 32)) + (int) (deltaId ^ (deltaId >>> 32));
        }
    }

    /**
     * Central booking entry caching and reusing structure for this handler.
     */
    private static class EntryExtentMap {
        /**
         * Cancelled booking entries that can be reused; otherwise they are removed
         */
        private final Map<EntryExtentKey, EntriesSet> simpleEntries = new UnifiedMap<>();
        /**
         * All newly created booking entries
         */
        private final Map<EntryExtentKey, EntriesSet> extendedEntries = new UnifiedMap<>();
        /**
         * Helper for creating additional 'empty' booking entries for all registered parameter keys
         */
        private final EntryRegistrationHelper registrationHelper = new EntryRegistrationHelper();

        // counters for statistics
        private int deletedCount = 0;
        private int createdSimpleCount = 0;
        private int createdExtendedCount = 0;
        private int modifiedCount = 0;
        private int doNothingCount = 0;

        /**
         * Cancels the given entry.
         */
        private void cancelEntry2(BookingEntry bookingEntry) {
            // a newly created equivalent entry is simply dropped
            EntryExtentKey extentKey = new EntryExtentKey(bookingEntry);
            // A matching entry in extendedEntries was created during this update and is only
            // persisted by clearEntries, so removing it here undoes the creation without touching
            // storage. A match needs the same day, profit center and full business key, value
            // included.
            if (extendedEntries.containsKey(extentKey)) {
                EntriesSet existingEntries = extendedEntries.get(extentKey);
                BookingEntry requiredEntry = existingEntries.removeEquivalent(bookingEntry);
                if (requiredEntry != null) {
                    if (existingEntries.isEmpty()) {
                        extendedEntries.remove(extentKey);
                    }
                    // The counter is chosen by the entry's class: ExtendedEntry instances lower
                    // createdExtendedCount, all others lower createdSimpleCount.
                    if (bookingEntry instanceof ExtendedEntry) {
                        --createdExtendedCount;
                    } else {
                        --createdSimpleCount;
                    }
                    return;
                }
            }

            // not found => keep the entry for reuse or later removal
            EntriesSet existingEntries = simpleEntries.get(extentKey);
            // No new equivalent exists, so the entry is still persisted. It waits here until
            // createOrReuseEntry reuses it or clearEntries removes it from storage. Cancelling the
            // same entry twice stores it twice under its key.
            if (existingEntries == null) {
                existingEntries = new EntriesSet();
                simpleEntries.put(extentKey, existingEntries);
            }
            existingEntries.addEntry2(bookingEntry);
            deletedCount++;
        }

        /**
         * Registers the current account for populating no-booking entries
         */
        private void registerAccount2(BusinessEvent businessEvent, Account currentAccount) {
            registrationHelper.addAccountKey(businessEvent, currentAccount);
        }

        /**
         * Registers the current partner item for populating no-booking entries
         */
        private void registerPartner(BusinessEvent businessEvent, LegalEntityPartnerItem lep) {
            registrationHelper.addPartnerItemKey(businessEvent, lep);
        }

        /**
         * Registers the current profit center for populating no-booking entries
         */
        private void registerProfitCenter2(BusinessEvent businessEvent, ProfitCenter profitCenter) {
            registrationHelper.addProfitCenterKey(businessEvent, profitCenter);
        }

        /**
         * Registers the current valuation level for populating no-booking entries
         */
        private void registerValuationLevel2(BusinessEvent businessEvent, ValuationLevelDelta valuationLevelDelta) {
            registrationHelper.addValuationLevelKey(businessEvent, valuationLevelDelta);
        }

        /**
         * Registers the current transaction type for populating no-booking entries
         */
        private void registerTransactionType2(BusinessEvent businessEvent, TransactionType transactionType) {
            registrationHelper.addTransactionTypeKey(businessEvent, transactionType);
        }

        /**
         * Registers the current transaction currency for populating no-booking entries
         */
        private void registerTransactionCurrency2(BusinessEvent businessEvent, TransactionCurrency currency) {
            registrationHelper.addCurrencyKey(businessEvent, currency);
        }

        /**
         * Reuses a cancelled entry with equal attributes or creates a new one.
         */
        private BookingEntry createOrReuseEntry(BusinessEvent businessEvent,
                                                Account account,
                                                ValuationLevelDelta valuationLevelDelta,
                                                ProfitCenter profitCenter,
                                                int day,
                                                TransactionType transactionType,
                                                LegalEntityPartnerItem valueProvider,
                                                CurrencyConverter currencyConverter,
                                                long value,
                                                AdditionalBookingData additionalBookingData,
                                                TransactionCurrency transactionCurrency,
                                                boolean isCarriedForwardOfTypeDelta) {
            // Every key combination that is actually booked is withdrawn from the registration
            // helper, so clearEntries creates no empty no-booking entry for it. This happens
            // whether the entry is then reused or newly created.
            registrationHelper.removeKeys(businessEvent, valuationLevelDelta, account, profitCenter, valueProvider,
                    transactionType, transactionCurrency);
            BookingEntry newEntry = null;
            // Cancelled entries are keyed by getPersistentDay(), requests by the integer date from
            // addEntry. Reuse only happens when both give the same number for the same day.
            EntryExtentKey extentKey = new EntryExtentKey(day, profitCenter);

            // first try to reuse a simple entry
            if (simpleEntries.containsKey(extentKey)) {
                EntriesSet entrySet = simpleEntries.get(extentKey);
                newEntry = entrySet.removeByParams(businessEvent, valuationLevelDelta, account, transactionType, valueProvider,
                        currencyConverter, value, additionalBookingData, transactionCurrency, isCarriedForwardOfTypeDelta);
                // A reused entry is the cancelled one that is already persisted, so clearEntries
                // neither removes nor re-adds it. Its earlier deletion count is taken back and
                // counted as a no-op.
                if (newEntry != null) {
                    // reuse from simple list
                    ++doNothingCount;
                    --deletedCount;
                    // Empty sets are dropped so that containsKey stays a reliable check for
                    // something to reuse.
                    if (entrySet.isEmpty()) {
                        simpleEntries.remove(extentKey);
                    }
                }
            }

            // if not reused, do create a new entry
            if (newEntry == null) {
                // Every new entry, whatever its class, is held in extendedEntries until
                // clearEntries persists it.
                newEntry = createNewEntry(businessEvent, account, valuationLevelDelta, profitCenter, day, transactionType,
                        valueProvider, currencyConverter, value, additionalBookingData, transactionCurrency, isCarriedForwardOfTypeDelta);
                if (newEntry instanceof ExtendedEntry) {
                    ++createdExtendedCount;
                } else {
                    ++createdSimpleCount;
                }
                EntriesSet extendedEntrySet = extendedEntries.get(extentKey);
                if (extendedEntrySet == null) {
                    extendedEntrySet = new EntriesSet();
                    extendedEntries.put(extentKey, extendedEntrySet);
                }
                extendedEntrySet.addEntry2(newEntry);
            }

            return newEntry;
        }

        /**
         * Creates the correct type and variant of entry corresponding to the input parameters.
         */
        private BookingEntry createNewEntry(BusinessEvent businessEvent,
                                            Account account,
                                            ValuationLevelDelta delta,
                                            ProfitCenter profitCenter,
                                            int day,
                                            TransactionType transactionType,
                                            LegalEntityPartnerItem valueProvider,
                                            CurrencyConverter currencyConverter,
                                            long value,
                                            AdditionalBookingData additionalBookingData,
                                            TransactionCurrency currency,
                                            boolean isCarriedForwardOfTypeDelta) {

            //Neither currency converter nor additional booking data
            if (currencyConverter == null && additionalBookingData == null) {
                // Without a converter and without additional data a simple entry is created, and
                // the carried-forward flag selects CarriedForwardBookingEntry.
                return createSimpleEntry(businessEvent, account, delta, profitCenter, day, transactionType, valueProvider, value, currency, isCarriedForwardOfTypeDelta);
            }

            //Only booking entry with additional booking data
            if (currencyConverter == null) {
                // The assertion is only checked when assertions are enabled. Otherwise a set
                // carried-forward flag is ignored for this entry type.
                assert !isCarriedForwardOfTypeDelta : "unexpected case: creating BookingEntryWithAdditionalBookingData but isCarriedForwardOfTypeDelta is true";
                return new BookingEntryWithAdditionalBookingData(businessEvent, delta, account, profitCenter, transactionType, valueProvider, day, value, additionalBookingData, currency);
            }

            //All other types of booking entry have currency converter
            return createExtendedEntry(businessEvent, account, delta, profitCenter, day, transactionType, valueProvider, currencyConverter, value, additionalBookingData, currency, isCarriedForwardOfTypeDelta);
        }

        /**
         * Creates the correct type and variant of entry corresponding to the input parameters.
         */
        private BookingEntry createExtendedEntry(BusinessEvent businessEvent,
                                                 Account account,
                                                 ValuationLevelDelta delta,
                                                 ProfitCenter profitCenter,
                                                 int day,
                                                 TransactionType transactionType,
                                                 LegalEntityPartnerItem valueProvider,
                                                 CurrencyConverter currencyConverter,
                                                 long value,
                                                 AdditionalBookingData additionalBookingData,
                                                 TransactionCurrency currency,
                                                 boolean isCarriedForwardOfTypeDelta) {
            // With a converter the entry is extended, and the carried-forward flag selects
            // CarriedForwardExtendedEntry.
            if (isCarriedForwardOfTypeDelta)
                return new CarriedForwardExtendedEntry(businessEvent, delta, account, profitCenter, day, value, transactionType, valueProvider, currencyConverter, additionalBookingData, currency);

            return new ExtendedEntry(businessEvent, delta, account, profitCenter, day, value, transactionType, valueProvider, currencyConverter, additionalBookingData, currency);
        }

        /**
         * Creates the correct type and variant of BookingEntry corresponding to the input parameters.
         */
        private BookingEntry createSimpleEntry(BusinessEvent businessEvent,
                                               Account account,
                                               ValuationLevelDelta delta,
                                               ProfitCenter profitCenter,
                                               int day,
                                               TransactionType transactionType,
                                               LegalEntityPartnerItem valueProvider,
                                               long value,
                                               TransactionCurrency currency,
                                               boolean isCarriedForwardOfTypeDelta) {

            if (isCarriedForwardOfTypeDelta)
                return new CarriedForwardBookingEntry(businessEvent, delta, account, profitCenter, transactionType, valueProvider, currency, day, value);

            return new BookingEntry(businessEvent, delta, account, profitCenter, transactionType, valueProvider, currency, day, value);
        }

        /**
         * Persists all created entries, removes cancelled ones that were not reused.
         * This map is reset afterwards.
         */
        private void clearEntries() {
            // remove cancelled entries that were not reused
            Iterator<Map.Entry<EntryExtentKey, EntriesSet>> simpleEntriesIt = simpleEntries.entrySet().iterator();
            // Order matters here. Cancelled entries that were not reused are removed from storage
            // first, then new entries are added, then no-booking entries are created for keys
            // still registered. Each map entry is removed before its set is processed, so both
            // maps end empty.
            while (simpleEntriesIt.hasNext()) {
                Map.Entry<EntryExtentKey, EntriesSet> entry = simpleEntriesIt.next();
                simpleEntriesIt.remove();
                Iterator<Object> simpleSetEntry = entry.getValue().iterator2();
                while (simpleSetEntry.hasNext()) {
                    BookingEntry be = (BookingEntry) simpleSetEntry.next();
                    // The journal folder's historical values cache has to mirror storage for
                    // historical-rate capable business events. It is updated with every removal
                    // here and with every addition below.
                    if (be.getBusinessEvent().isHistoricalRateCapableBusinessEvent()) {
                        be.getBusinessEvent().getJournal().getJournalFolderHandler().removeFromBookedHistoricalValuesCache(be);
                    }
                    EntryManager.removeBookingEntry(be);
                }
            }

            // add the newly created entries
            Iterator<Map.Entry<EntryExtentKey, EntriesSet>> extendedEntriesIt = extendedEntries.entrySet().iterator();
            while (extendedEntriesIt.hasNext()) {
                Map.Entry<EntryExtentKey, EntriesSet> entry = extendedEntriesIt.next();
                extendedEntriesIt.remove();
                Iterator<Object> setIt = entry.getValue().iterator2();
                while (setIt.hasNext()) {
                    BookingEntry be = (BookingEntry) setIt.next();
                    if (be.getBusinessEvent().isHistoricalRateCapableBusinessEvent()) {
                        be.getBusinessEvent().getJournal().getJournalFolderHandler().addToBookedHistoricalValuesCache(be);
                    }
                    EntryManager.addBookingEntry(be);
                }
            }

            // add remaining empty entries
            registrationHelper.createNoBookingEntries();

            // reset the counters
            createdSimpleCount = 0;
            createdExtendedCount = 0;
            deletedCount = 0;
            // doNothingCount is left untouched here and keeps counting across calls.
            modifiedCount = 0;
        }

        /**
         * Aggregates booking entries based on their business key.
         */
        private static class EntriesSet {

            // either a booking entry or an array of booking entries with a size of two or more
            private final Map<? super Key, Object> entriesByKey = new UnifiedMap<>();

            /**
             * Adds the given entry.
             */
            private void addEntry2(BookingEntry entry) {
                Key key = new Key(entry);

                // A key maps to a single BookingEntry, or to an array of two or more once an equal
                // entry arrives. For example, adding a, then b, then c stores a, then [a, b], then
                // [a, b, c].
                Object existingEntry = entriesByKey.get(key);
                if (existingEntry == null) {
                    entriesByKey.put(key, entry);
                } else if (existingEntry instanceof BookingEntry) {
                    entriesByKey.put(key, new BookingEntry[]{(BookingEntry) existingEntry, entry});
                } else {
                    BookingEntry[] entryArray = (BookingEntry[]) existingEntry;
                    entryArray = (BookingEntry[]) ArrayUtil.addToArray(entryArray, entry, new BookingEntry[0]);
                    entriesByKey.put(key, entryArray);
                }
            }

            /**
             * Removes an equivalent entry, if there is one, and returns it.
             */
            private BookingEntry removeEquivalent(BookingEntry entry) {
                return removeByKey(new Key(entry));
            }

            /**
             * Removes an entry found by the given arguments, if there is one, and returns it.
             */
            private BookingEntry removeByParams(BusinessEvent businessEvent,
                                                ValuationLevelDelta delta,
                                                Account account,
                                                TransactionType transactionType,
                                                LegalEntityPartnerItem valueProvider,
                                                CurrencyConverter currencyConverter,
                                                long value,
                                                AdditionalBookingData additionalBookingData,
                                                TransactionCurrency currency,
                                                boolean isCarriedForwardOfTypeDelta) {
                return removeByKey(new Key(businessEvent,
                        delta,
                        account,
                        transactionType,
                        valueProvider,
                        currencyConverter,
                        value,
                        additionalBookingData,
                        currency,
                        isCarriedForwardOfTypeDelta));
            }

            /**
             * Removes one entry stored under the given key, if there is one, and returns it.
             */
            private BookingEntry removeByKey(Key key) {
                // The key is removed first and put back only with a remainder, so a key with
                // nothing left is absent from the map.
                Object foundEntry = entriesByKey.remove(key);
                if (foundEntry == null) {
                    return null;
                }

                if (foundEntry instanceof BookingEntry) {
                    return ((BookingEntry) foundEntry);
                }

                // The oldest entry is handed out first. An array of two collapses back to its
                // remaining single entry, so arrays never hold fewer than two elements. For
                // example, [a, b, c] returns a and keeps [b, c]; [a, b] returns a and keeps b.
                BookingEntry[] entryArray = (BookingEntry[]) foundEntry;
                BookingEntry result = entryArray[0];
                if (entryArray.length == 2) {
                    entriesByKey.put(key, entryArray[1]);
                } else {
                    entryArray = (BookingEntry[]) ArrayUtil.removeFromArray(entryArray, 0);
                    entriesByKey.put(key, entryArray);
                }
                return result;
            }

            private boolean isEmpty() {
                return entriesByKey.isEmpty();
            }

            /**
             * Return an iterator over objects of type BookingEntry.
             */
            private Iterator<Object> iterator2() {
                return new EntryIt(entriesByKey.values().iterator());
            }

            /**
             * Flattens the map values, yielding single entries as they are and array elements in
             * order. Removal is not supported.
             */
            private static class EntryIt implements Iterator<Object> {
                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }

                // [immutable]
                private final Iterator<Object> source;

                // The set does not store null values
                private Object pending = null;
                private int index = 0;

                EntryIt(Iterator<Object> source) {
                    this.source = source;
                }

                @Override
                public boolean hasNext() {
                    // pending is non-null while a stored value is still being yielded. This relies
                    // on the map never holding null.
                    if (pending != null) {
                        return true;
                    } else if (source.hasNext()) {
                        pending = source.next();
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public Object next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    if (pending instanceof BookingEntry) {
                        BookingEntry result = (BookingEntry) pending;
                        pending = null;
                        return result;
                    }
                    // index walks the current array. It is reset together with pending once the
                    // last element is returned, ready for the next array.
                    BookingEntry[] array = (BookingEntry[]) pending;
                    BookingEntry result = array[index];
                    ++index;
                    if (index >= array.length) {
                        pending = null;
                        index = 0;
                    }
                    return result;
                }
            }

            /**
             * Business key of a booking entry.
             */
            private static class Key {
                // included booking entry attributes
                private final BusinessEvent businessEvent;
                private final ValuationLevelDelta valuationLevelDelta;
                private final Account account;
                private final TransactionType transactionType;
                private final LegalEntityPartnerItem legalEntityPartnerItem;
                private final CurrencyConverter currencyConverter;
                private final long value;
                private final AdditionalBookingData additionalBookingData;
                private final TransactionCurrency transactionCurrency;
                private final boolean carriedForward;

                // key of an existing booking entry
                public Key(BookingEntry entry) {
                    // Must read the same attributes, in the same roles, that removeByParams
                    // passes, or a cancelled entry could never match a new request.
                    this(entry.getBusinessEvent(),
                            entry.getValuationLevel(),
                            entry.getAccount(),
                            entry.getTransactionType(),
                            entry.getLegalEntityPartnerItem(),
                            entry.getCurrencyConverter(),
                            entry.getValue(),
                            entry.getAdditionalBookingData(),
                            entry.getTransactionCurrency(),
                            entry.isCarriedForwardOfTypeDelta());
                }

                // key built from single attributes
                public Key(BusinessEvent businessEvent,
                           ValuationLevelDelta valuationLevelDelta,
                           Account account,
                           TransactionType transactionType,
                           LegalEntityPartnerItem legalEntityPartnerItem,
                           CurrencyConverter currencyConverter,
                           long value,
                           AdditionalBookingData additionalBookingData,
                           TransactionCurrency transactionCurrency,
                           boolean isCarriedForwardOfTypeDelta) {
                    this.businessEvent = businessEvent;
                    this.valuationLevelDelta = valuationLevelDelta;
                    this.account = account;
                    this.transactionType = transactionType;
                    this.legalEntityPartnerItem = legalEntityPartnerItem;
                    this.currencyConverter = currencyConverter;
                    this.value = value;
                    this.additionalBookingData = additionalBookingData;
                    this.transactionCurrency = transactionCurrency;
                    this.carriedForward = isCarriedForwardOfTypeDelta;
                }

                @Override
                public boolean equals(Object o) {
                    if (this == o) {
                        return true;
                    }
                    if (o == null || getClass() != o.getClass()) {
                        return false;
                    }
                    Key key = (Key) o;
                    // Reuse needs exact equality of every attribute, including the long value and
                    // the carried-forward flag, so a changed amount never reuses a cancelled
                    // entry. Day and profit center are not part of this key; they belong to the
                    // EntryExtentKey that selects the set.
                    return value == key.value
                            && carriedForward == key.carriedForward
                            && Objects.equals(businessEvent, key.businessEvent)
                            && Objects.equals(valuationLevelDelta, key.valuationLevelDelta)
                            && Objects.equals(account, key.account)
                            && Objects.equals(transactionType, key.transactionType)
                            && Objects.equals(legalEntityPartnerItem, key.legalEntityPartnerItem)
                            && Objects.equals(currencyConverter, key.currencyConverter)
                            && Objects.equals(additionalBookingData, key.additionalBookingData)
                            && Objects.equals(transactionCurrency, key.transactionCurrency);
                }

                @Override
                public int hashCode() {
                    // Hashes the same ten fields that equals compares, with value and
                    // carriedForward boxed.
                    return Objects.hash(
                            businessEvent,
                            valuationLevelDelta,
                            account,
                            transactionType,
                            legalEntityPartnerItem,
                            currencyConverter,
                            value,
                            additionalBookingData,
                            transactionCurrency,
                            carriedForward
                    );
                }
            }
        }

        /**
         * Business key of an entry extent.
         */
        private static class EntryExtentKey {
            private final long persistentDay;
            private final ProfitCenter profitCenter;

            EntryExtentKey(long persistentDay, ProfitCenter profitCenter) {
                this.persistentDay = persistentDay;
                this.profitCenter = profitCenter;
            }

            EntryExtentKey(BookingEntry bookingEntry) {
                this.persistentDay = bookingEntry.getPersistentDay();
                this.profitCenter = bookingEntry.getProfitCenter();
            }

            @Override
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof EntryExtentKey)) {
                    return false;
                }
                EntryExtentKey otherExtKey = (EntryExtentKey) other;
                return (this.persistentDay == otherExtKey.persistentDay)
                        && (Objects.equals(this.profitCenter, otherExtKey.profitCenter));
            }

            @Override
            public int hashCode() {
                // Folds the 64-bit day into 32 bits and adds the profit center hash, with a null
                // profit center counting as 0. For example, day 5 with a null profit center hashes
                // to 29 * 5 = 145.
                return 29 * (int) (persistentDay ^ (persistentDay >>> 32)) + (profitCenter != null ? profitCenter.hashCode() : 0);
            }
        }
    }

}
