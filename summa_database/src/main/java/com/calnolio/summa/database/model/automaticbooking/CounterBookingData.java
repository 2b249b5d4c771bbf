/*
 * Defines the persistent base for counter booking rules and the handler through which those rules
 * turn source values into booking entries. A counter booking is attached through
 * setCounterBooking. updateBookingHandler then lets it fill a BookingHandler with source units. If
 * any units exist, the subclass's calculateBookings reads them through the handler's iterator and
 * feeds derived values into addCounterBookingValue, which cumulates them per key. addEntries
 * finally turns each cumulated unit into an entry on the business event handler, while NoBooking
 * is the variant that books nothing.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.AdditionalBookingData;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConverter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.NoBookingRulesDataContainer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.time.point.Date;
import ln.base_util.Util;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.veto.KillingVetoable;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public abstract class CounterBookingData
        extends DefaultPersistentObject
        implements CounterBooking.CounterBookingDataComparable, DefaultObjectGraphMember {

    /**
     * One generator is shared by all instances to draw their random identifiers.
     */
    private static Random random = new Random();

    /**
     * Set only through setCounterBooking. getURIQuery tolerates null here, but buildDescription,
     * toString, getCustomKillingVetoerMessage and updateBookingHandler dereference it, so it must
     * be set before those are called.
     */
    private CounterBooking counterBooking;
    /**
     * Written into the URI query and into the XML attribute "randomIdentifier", so two data
     * objects of the same owner, time level and financial area still yield different queries.
     */
    private long randomIdentifier;

    protected CounterBookingData(CounterBookingRulesDataContainer dataContainer) {
        // New objects draw a fresh identifier from the shared generator.
        randomIdentifier = random.nextLong();
    }

    /**
     * Neither of the two element constructors assigns randomIdentifier in this class.
     */
    protected CounterBookingData(LogConstructorElement element) {
        super(element);
    }

    protected CounterBookingData(InstanceConstructorElement element) {
        super(element);
    }

    protected CounterBookingData(LNElement xml) {
        // A fresh identifier is drawn first so an element without the attribute still gets one;
        // readXML overwrites it when the attribute is present.
        randomIdentifier = random.nextLong();
        readXML(xml);
    }

    public String getURIQuery() {
        // Without a counter booking there are no owner, time level or financial area IDs to
        // format, so the query is empty.
        if (getCounterBooking() == null) {
            return "";
        }
        // Example: owner 12, time level 3, financial area 7 and identifier -42 give
        // "owner=12&timeLevel=3&financialArea=7&identifier=-42"; %s prints the long in decimal
        // form.
        return String.format("owner=%d&timeLevel=%d&financialArea=%d&identifier=%s",
                getCounterBooking().getOwner().getObjectID(), getCounterBooking().getTimeLevel().getObjectID(),
                getCounterBooking().getFinancialArea().getObjectID(), randomIdentifier);
    }

    /**
     * The veto message is the same description that toString shows, naming owner, time level and
     * financial area.
     */
    public MediaContent getCustomKillingVetoerMessage(KillingVetoable unkillableObject) {
        return new TextContent(buildDescription());
    }

    final void setCounterBooking(CounterBooking counterBooking) {
        this.counterBooking = counterBooking;
        // Notifies only when the concrete subclass is a KillingVetoer, as fireModified checks.
        fireModified();
    }

    /**
     * Let the counter booking fill the handler and calculate the counter bookings for its units.
     */
    public final void updateBookingHandler(BookingHandler bookingHandler) {
        // Filling must come first, since isEmpty and calculateBookings both read the source units
        // held in the handler.
        counterBooking.registerAutoCompleteBE(bookingHandler);
        // isEmpty looks only at units added through addValue or addUnit, not at cumulated counter
        // values; with no source units nothing is calculated or entered.
        if (!bookingHandler.isEmpty()) {
            calculateBookings(bookingHandler);
            // Must follow calculateBookings, because the entries are built from the units it
            // cumulated in unitsByKey.
            bookingHandler.addEntries();
        }
        // Fires even when the handler was empty and nothing was calculated.
        fireModified();
    }

    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString(buildDescription());
    }

    @Override
    protected LNElement getXMLElement(String tagName) {
        LNElement retVal = new LNElement(tagName);
        // Only the identifier is written here; readXML reads the same attribute name back.
        retVal.setAttribute("randomIdentifier", XMLUtil.toString(randomIdentifier));
        return retVal;
    }

    public abstract CounterBookingContainerType getCounterBookingContainerType();

    /**
     * Create a data container which contains the same data as {@code this},
     * restricted to the given container value type.
     *
     * @param containerValueType The container value type.
     * @return The resulting container.
     */
    public abstract CounterBookingRulesDataContainer createDataContainer(CounterBookingContainerValueType containerValueType);

    public abstract CounterBookingData createCopy(FinancialArea targetFinancialArea, TimeLevel targetTimeLevel,
                                                  CounterBookingContainerValueType containerValueType);

    public abstract void validateProperties(@NotNull List<Data> result);
    /**
     * Calculate the counter booking.
     *
     * @param bookingHandler the {@link BookingHandler} receiving the counter booking values
     */
    protected abstract void calculateBookings(BookingHandler bookingHandler);
    /**
     * Adjust this counter booking data to the given month range.
     *
     * @param timeLevel                  the time level
     * @param lastBookingUnitMonthRange  the current month range based on available booking units
     * @param financialParametersChanged whether the financial parameters changed
     * @return whether changes were made in the counter booking data
     */
    protected abstract boolean adjustToMonthRange(TimeLevel timeLevel, MonthRange lastBookingUnitMonthRange,
                                                  boolean financialParametersChanged);

    /**
     * Sends the killed notification for whichever of the vetoer and listener roles the concrete
     * subclass implements; a class with neither sends nothing.
     */
    protected void kill() {
        if (this instanceof KillingVetoer) {
            ((KillingVetoer) this).fireVetoerKilled();
        }
        if (this instanceof PersistentListener) {
            ((PersistentListener) this).fireListenerKilled();
        }
    }

    public void updateListener() {
        // do nothing
    }

    protected CounterBooking getCounterBooking() {
        return counterBooking;
    }

    private void readXML(LNElement xml) {
        // Elements without the attribute keep the identifier drawn in the XML constructor.
        if (XMLUtil.containsAttribute(xml, "randomIdentifier")) {
            randomIdentifier = XMLUtil.getLong(xml, "randomIdentifier");
        }
    }

    @NotNull
    private UIText buildDescription() {
        // Fills the three placeholders of a German text with the names of the owner, time level
        // and financial area, so the counter booking must be set.
        return (UIText) UIText.textDE("Position/Konto: %1, Datenebene: %2, Buchungskreis: %3")
                .param("%1", counterBooking.getOwner().getNameData())
                .param("%2", counterBooking.getTimeLevel().getNameData())
                .param("%3", counterBooking.getFinancialArea().getNameData()).build();
    }

    private void fireModified() {
        if (this instanceof KillingVetoer) {
            ((KillingVetoer) this).fireVetoerModified();
        }
    }


    /**
     * Holds booking information, which is updated by a {@link CounterBookingData}.
     * Units with multiple added values for one key are cumulated, seen as one unit
     * from then on.
     */
    public static class BookingHandler implements Iterable<BookingHandler.BookingUnit> {

        /**
         * The business event whose values are processed; the constructor casts it to
         * BusinessEvent, so it must be one.
         */
        private final AutoCompleteBE caller;
        private final CounterBooking counterBooking;
        /**
         * Entry handler for the caller at the given valuation level. addValue writes through it
         * when entries are enabled, and addEntries always does.
         */
        private final EntryUpdateHandler.BEHandler beHandler;
        private final EntryUpdateHandler entryUpdateHandler;
        private final ValuationLevelDelta valuationLevel;
        /**
         * The caller's usable month range taken at construction; addCounterBookingValue drops
         * values dated outside it.
         */
        private final MonthRange monthRange;
        /**
         * When false, addValue records units without writing entries; addEntries does not check
         * this flag.
         */
        private final boolean entriesEnabled;
        /**
         * Source units from addValue and addUnit, exposed through iterator and isEmpty;
         * BookingUnit does not override equals, so every added unit is kept separately.
         */
        private final Set<BookingUnit> units = new HashSet<BookingUnit>();
        /**
         * Cumulated counter booking units keyed by account, profit center, transaction type,
         * partner and day. Only addCounterBookingValue adds to this map, and only addEntries reads
         * it.
         */
        private final Map<BookingUnitKey, BookingUnit> unitsByKey = new HashMap<BookingUnitKey, BookingUnit>();
        /**
         * One mutable key is reused for lookups so no key object is created per call; it starts
         * with Date.NIL because equals and hashCode need a non-null day.
         */
        private final BookingUnitKey lookupKey = new BookingUnitKey(null, null, null, null, Date.NIL);

        /**
         * Create a booking handler for the given caller.
         *
         * @param caller         Invoker of this booking context, i.e. it provides values to the handler.
         * @param valuationLevel The business event valuation level
         */
        public BookingHandler(CounterBookingData counterBookingData, EntryUpdateHandler autoCompleteBEEntryUpdateHandler,
                              AutoCompleteBE caller, ValuationLevelDelta valuationLevel, boolean entriesEnabled) {
            this.counterBooking = counterBookingData.getCounterBooking();
            this.caller = caller;
            this.entryUpdateHandler = autoCompleteBEEntryUpdateHandler;
            this.beHandler = autoCompleteBEEntryUpdateHandler.getBEHandler((BusinessEvent) caller, valuationLevel);
            this.valuationLevel = valuationLevel;
            this.monthRange = caller.getTimeLevel().getUsableMonthRange();
            this.entriesEnabled = entriesEnabled;
        }

        /**
         * Get the current valuation level.
         */
        public ValuationLevelDelta getValuationLevel() {
            return valuationLevel;
        }

        /**
         * Get the caller.
         */
        public AutoCompleteBE getCaller() {
            return caller;
        }

        /**
         * Add a value to all involved {@link Account Accounts}.
         */
        public void addValue(Account account, ProfitCenter profitCenter, TransactionType transactionType,
                             LegalEntityPartnerItem legalEntityPartnerItem,
                             Date day, long value, @Nullable CurrencyConverter currencyConverter,
                             @Nullable AdditionalBookingData additionalBookingData,
                             TransactionCurrency foreignCurrency) {
            TransactionType actualTransactionType = transactionType;
            ProfitCenter actualProfitCenter = profitCenter;
            // Balances of currency-saldo periodic-update accounts go to the financial area's
            // default profit center unless the area books balances per profit center; a null
            // account skips this step.
            if (!caller.getFinancialArea().isBookBalanceProfitCenterSpecific() && account != null
                    && (DefaultAccountType.CURRENCY_SALDO_PERIODIC_UPDATE.hasSameValueAndUnitType(account.getAccountType()))) {
                actualProfitCenter = caller.getFinancialArea().getDefaultProfitCenter();
                // When the substituted profit center differs and the original one is a
                // FinancialUnit, the original is registered with the entry update handler for the
                // caller.
                if (!Util.equals(actualProfitCenter, profitCenter) && profitCenter instanceof FinancialUnit) {
                    entryUpdateHandler.registerProfitCenter((BusinessEvent) caller, profitCenter);
                }
            }
            if (actualTransactionType == null) {
                // No transaction type, add positive or negative value as needed
                actualTransactionType = determineTransactionType(account, value);
            }

            // The entry uses the substituted profit center and the derived transaction type.
            if (entriesEnabled) {
                beHandler.addEntry(account, actualProfitCenter, day, actualTransactionType,
                        legalEntityPartnerItem, value, currencyConverter, additionalBookingData, foreignCurrency);
            }
            // The stored unit keeps the profit center as passed in, not the substituted one, and
            // is added whether or not entries are enabled.
            addUnit(new BookingUnit(account, profitCenter, actualTransactionType, legalEntityPartnerItem, day,
                    value, foreignCurrency));
        }

        /**
         * Add a counter booking value. Values with the same key are cumulated.
         *
         * @param legalEntityPartnerItem Optional legal entity partner item; the default partner is used if null
         */
        protected void addCounterBookingValue(Account account, ProfitCenter profitCenter,
                                              TransactionType transactionType,
                                              LegalEntityPartnerItem legalEntityPartnerItem,
                                              @NotNull Date day, long value,
                                              TransactionCurrency foreignCurrency) {
            // Example: a day in a month outside the caller's usable range is dropped before any
            // cumulation and yields no entry. Unlike addValue, account must be non-null here,
            // because its type is read below.
            if (!monthRange.contains(LisaTimeUtil.dateToLisaDay(day))) {
                // ignore value outside valid month range
                return;
            }

            // use the default profit center if balances are not booked profit center specific
            if (!caller.getFinancialArea().isBookBalanceProfitCenterSpecific()
                    && (DefaultAccountType.CURRENCY_SALDO_PERIODIC_UPDATE.hasSameValueAndUnitType(account.getAccountType()))) {
                profitCenter = caller.getFinancialArea().getDefaultProfitCenter();
            }

            if (transactionType == null) {
                // With no type given, the value's sign chooses it: -500 gives the category's
                // separation type, while 0 or 500 gives the addition type; the result may still be
                // null.
                transactionType = determineTransactionType(account, value);
            }

            if (legalEntityPartnerItem == null) {
                // Resolving a null partner before building the key makes units with no partner and
                // units with the explicit default partner cumulate together.
                legalEntityPartnerItem = SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner();
            }

            // Filling the shared key avoids allocating a key object for each lookup.
            lookupKey.assign(account, profitCenter, transactionType, legalEntityPartnerItem, day);
            BookingUnit bookingUnit = unitsByKey.get(lookupKey);
            if (bookingUnit == null) {
                bookingUnit = new BookingUnit(account, profitCenter, transactionType,
                        legalEntityPartnerItem, day, value, foreignCurrency);
                // A copy is stored because lookupKey is reassigned on the next call; putting the
                // shared key itself into the map would alter a stored key after hashing.
                unitsByKey.put(lookupKey.copy(), bookingUnit);
            } else {
                // Example: two calls with the same account, profit center, type, partner and day
                // and values 300 and -100 leave one unit of 200. That unit keeps the currency of
                // the first call.
                bookingUnit.addToValue(value);
            }
        }

        /**
         * Directly add a booking unit.
         */
        void addUnit(BookingUnit bookingUnit) {
            units.add(bookingUnit);
        }

        /**
         * Add an entry for every cumulated counter booking unit.
         */
        private void addEntries() {
            // Iterates in HashMap order, so the order of the entries is not defined.
            for (BookingUnit bookingUnit : unitsByKey.values()) {
                beHandler.addEntry(bookingUnit.getAccount(), bookingUnit.getProfitCenter(), bookingUnit.getDay(),
                        bookingUnit.getTransactionType(), bookingUnit.getLegalEntityPartnerItem(), bookingUnit.getValue(),
                        counterBooking, bookingUnit.transactionCurrency);
            }
        }

        /**
         * Return the positive or negative type of the account's transaction category as needed
         */
        private TransactionType determineTransactionType(Account account, long value) {
            // Without an account there is no transaction category to pick from, so the type stays
            // null.
            if (account == null) {
                return null;
            }

            TransactionType transactionType;
            // Zero counts as non-negative and takes the addition type.
            if (value < 0) {
                transactionType = account.getTransactionCategory().getSeparationTransactionType();
            } else {
                transactionType = account.getTransactionCategory().getAdditionTransactionType();
            }

            // A type the category does not contain is discarded, and the caller carries on with
            // null.
            return account.getTransactionCategory().containsTransactionType(transactionType) ?
                    transactionType : null;
        }

        /**
         * Get the set of units where all additional information is stored.
         */
        public Iterator<BookingUnit> iterator() {
            // Only source units are iterated; cumulated counter values are not included.
            return units.iterator();
        }

        public boolean isEmpty() {
            return units.isEmpty();
        }

        /**
         * Holds the identifying attributes of a {@code BookingUnit}.
         * Only used as key for {@code unitsByKey}.
         */
        private static class BookingUnitKey {
            /**
             * @param account                The {@link Account} to book at.
             * @param profitCenter           The {@link ProfitCenter} or null.
             * @param transactionType        The {@link TransactionType}.
             * @param legalEntityPartnerItem The legal entity partner item.
             * @param day                    The {@link Date} on which the value should be booked.
             */
            private BookingUnitKey(Account account, ProfitCenter profitCenter, TransactionType transactionType,
                                   LegalEntityPartnerItem legalEntityPartnerItem, @NotNull Date day) {
                // Delegates to assign, so construction and reuse of the lookup key set the fields
                // in the same way.
                assign(account, profitCenter, transactionType, legalEntityPartnerItem, day);
            }

            /**
             * @return a new key with the same data as {@code this}.
             */
            private BookingUnitKey copy() {
                return new BookingUnitKey(account, profitCenter, transactionType, partnerItem, day);
            }

            /**
             * Set the fields to the given values.
             */
            private void assign(Account account, ProfitCenter profitCenter, TransactionType transactionType,
                                LegalEntityPartnerItem legalEntityPartnerItem, Date day) {
                this.account = account;
                this.profitCenter = profitCenter;
                this.transactionType = transactionType;
                this.partnerItem = legalEntityPartnerItem;
                this.day = day;
            }

            private Account account;
            private ProfitCenter profitCenter;
            private TransactionType transactionType;
            private LegalEntityPartnerItem partnerItem;
            private Date day;

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof BookingUnitKey)) return false;

                BookingUnitKey that = (BookingUnitKey) o;

                if (account != null ? !account.equals(that.account) : that.account != null) return false;
                // The day is compared without a null check, so every key needs a non-null day.
                if (!day.equals(that.day)) return false;
                if (partnerItem != null ? !partnerItem.equals(that.partnerItem) : that.partnerItem != null)
                    return false;
                if (profitCenter != null ? !profitCenter.equals(that.profitCenter) : that.profitCenter != null)
                    return false;
                if (transactionType != null ? !transactionType.equals(that.transactionType) : that.transactionType != null)
                    return false;

                return true;
            }

            @Override
            public int hashCode() {
                int result = account != null ? account.hashCode() : 0;
                result = 31 * result + (profitCenter != null ? profitCenter.hashCode() : 0);
                result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
                result = 31 * result + (partnerItem != null ? partnerItem.hashCode() : 0);
                // Hashes the same five fields that equals compares, so equal keys hash alike.
                result = 31 * result + day.hashCode();
                return result;
            }
        }

        /**
         * Data unit for transferring booking information
         * to the actual {@link CounterBookingData}.
         */
        public static class BookingUnit {
            private final Account account;
            private final ProfitCenter profitCenter;
            private final TransactionType transactionType;
            private final LegalEntityPartnerItem legalEntityPartnerItem;
            /**
             * Read directly by addEntries for the entry's currency.
             */
            private final TransactionCurrency transactionCurrency;
            private @NotNull
            final Date day;
            /**
             * The only mutable field; addToValue changes it while addCounterBookingValue
             * cumulates, and long addition wraps on overflow.
             */
            private long value;

            /**
             * @param account                The {@link Account} to book at.
             * @param profitCenter           The {@link ProfitCenter} or null.
             * @param transactionType        The {@link TransactionType}.
             * @param legalEntityPartnerItem The legal entity partner item.
             * @param day                    The {@link Date} on which the value should be booked.
             * @param value                  The value to book.
             */
            public BookingUnit(Account account, ProfitCenter profitCenter, TransactionType transactionType,
                               LegalEntityPartnerItem legalEntityPartnerItem, @NotNull Date day,
                               long value, TransactionCurrency transactionCurrency) {
                this.account = account;
                this.profitCenter = profitCenter;
                this.transactionType = transactionType;
                this.legalEntityPartnerItem = legalEntityPartnerItem;
                this.day = day;
                this.value = value;
                this.transactionCurrency = transactionCurrency;
            }

            public Account getAccount() {
                return account;
            }

            /**
             * The profit center for distribution.
             *
             * @return The {@link ProfitCenter} or null.
             */
            public ProfitCenter getProfitCenter() {
                return profitCenter;
            }

            public TransactionType getTransactionType() {
                return transactionType;
            }

            public LegalEntityPartnerItem getLegalEntityPartnerItem() {
                return legalEntityPartnerItem;
            }

            public @NotNull
            Date getDay() {
                return day;
            }

            public long getValue() {
                return value;
            }

            public TransactionCurrency getTransactionCurrency() {
                return transactionCurrency;
            }

            /**
             * Private, but BookingHandler can call it because both classes are nested in the same
             * outer class.
             */
            private void addToValue(long value) {
                this.value += value;
            }
        }
    }

    /**
     * Counter booking data which does not book anything.
     */
    public static class NoBooking
            extends CounterBookingData
            implements DefaultObjectGraphMember {

        public NoBooking(NoBookingRulesDataContainer dataContainer) {
            super(dataContainer);
        }

        public NoBooking(LNElement xml, FinancialArea targetFinancialArea) {
            super(xml);
        }

        @Override
        public CounterBookingRulesDataContainer createDataContainer(CounterBookingContainerValueType containerValueType) {
            // The container carries only the value type and no rule data.
            return new NoBookingRulesDataContainer(containerValueType);
        }

        @Override
        public void validateProperties(@NotNull List<Data> result) {
            // do nothing
        }

        @Override
        public CounterBookingContainerType getCounterBookingContainerType() {
            return CounterBookingContainerType.TYPE_NO_BOOKING;
        }

        @Override
        protected void calculateBookings(BookingHandler bookingHandler) {
            // updateBookingHandler reaches this only when the handler holds source units, and the
            // exception then propagates to its caller.
            throw new UnsupportedOperationException("Cannot update");
        }

        @Override
        public CounterBookingData createCopy(FinancialArea targetFa, TimeLevel targetTimeLevel, CounterBookingContainerValueType containerValueType) {
            NoBookingRulesDataContainer dataContainer = new NoBookingRulesDataContainer(containerValueType);
            // The copy is built from a new container and draws its own random identifier.
            return new NoBooking(dataContainer);
        }

        @Override
        protected boolean adjustToMonthRange(TimeLevel timeLevel, MonthRange lastBookingUnitMonthRange, boolean financialParametersChanged) {
            // No data depends on a month range, so there is never anything to change.
            return false;
        }

        @Override
        public boolean isEqualTo(CounterBookingData other) {
            // Any two NoBooking objects compare equal regardless of their identifiers; subclasses
            // compare unequal because the exact class is compared.
            return other != null && getClass() == other.getClass();
        }
    }
}
