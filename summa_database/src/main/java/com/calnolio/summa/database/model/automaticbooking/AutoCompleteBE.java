/*
 * Defines the interface for a business event whose counter bookings are filled in from counter
 * booking rules, plus the classes that run and store those bookings. BookingDataMap resolves each
 * master account to the rule data for the event's financial area, time level and the account's
 * value type, and keeps one BookingHandler per data; updateBookingHandler then lets each data book
 * its handler. PersistentBookingDataMap copies every handler's units into PersistentBookingUnit
 * objects keyed by that data, so createBookingHandler can later rebuild handlers for one
 * CounterBooking. Both persistent classes read and write their fields through the change manager
 * of the current Transaction, by field index.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.BookingEntryFilter;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.EntryUpdateValidatorProperties;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.text.NameData;
import ln.base_data.time.point.Date;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A business event booking on "master" accounts whose counter bookings are completed
 * automatically by the counter booking rules ({@link CounterBooking}) of its journal.
 */
public interface AutoCompleteBE extends PersistentListenerSubject {

    /** All accounts this event books on that trigger automatic counter bookings. */
    Set<BookableAccount> getAllMasterAccounts();

    /** Whether the event supports planning with single counter bookings. */
    boolean supportPlanningWithCounterBooking();

    /**
     * Together with getFinancialArea, this selects which rule data applies when BookingDataMap
     * resolves a master account.
     */
    TimeLevel getTimeLevel();

    FinancialArea getFinancialArea();

    NameData getNameData();

    long getObjectID();

    void update(@Nullable BusinessEventDataContainer dataContainer, @Nullable BookingEntryFilter filter,
            @Nullable EntryUpdateValidatorProperties updateProperties);

    /**
     * The counter booking handlers of one booking run of an event: one
     * {@link CounterBookingData.BookingHandler} per counter booking rule applying to the master
     * accounts booked.
     */
    final class BookingDataMap {

        private final AutoCompleteBE businessEvent;
        private final EntryUpdateHandler entryUpdateHandler;
        private final ValuationLevelDelta valuationLevel;
        /**
         * Passed unchanged to every handler this map creates.
         */
        private final boolean entriesEnabled;
        /**
         * A LinkedHashMap, so handlers are visited in the order they were first requested, both
         * when booking and when PersistentBookingDataMap copies them.
         */
        private final Map<CounterBookingData, CounterBookingData.BookingHandler> handlers = new LinkedHashMap<>();

        public BookingDataMap(AutoCompleteBE businessEvent, EntryUpdateHandler entryUpdateHandler,
                ValuationLevelDelta valuationLevel, boolean entriesEnabled) {
            this.businessEvent = businessEvent;
            this.entryUpdateHandler = entryUpdateHandler;
            this.valuationLevel = valuationLevel;
            this.entriesEnabled = entriesEnabled;
        }

        /**
         * The handler of the counter booking rule applying to the master account in the event's
         * journal.
         *
         * @throws IllegalStateException if the account is no counter booking owner or no rule applies
         */
        public CounterBookingData.BookingHandler getOrCreateBookingHandler(Account account) {
            // instanceof is false for null, so a null account also ends here with an
            // IllegalStateException.
            if (!(account instanceof CounterBookingOwner)) {
                throw new IllegalStateException("account is no counter booking owner: " + account);
            }
            CounterBookingOwner owner = (CounterBookingOwner) account;
            // The lookup uses the event's own financial area and time level, so the same account
            // can resolve to different data for events in different journals.
            CounterBookingData data = JournalCounterBookingHandlerUtil.getAssociatedData(owner,
                    businessEvent.getFinancialArea(), businessEvent.getTimeLevel(),
                    AccountUtil.getCorrespondingCounterBookingContainerValueType(owner));
            if (data == null) {
                throw new IllegalStateException("no counter booking rule for account " + account);
            }
            // Keyed by the data, not the account: if master accounts A and B both resolve to data
            // D, the first call creates the handler and the second returns it, leaving one entry.
            return handlers.computeIfAbsent(data, d -> new CounterBookingData.BookingHandler(d, entryUpdateHandler,
                    businessEvent, valuationLevel, entriesEnabled));
        }

        public Map<CounterBookingData, CounterBookingData.BookingHandler> getBookingHandlers() {
            // A read-only view backed by the live map, so handlers created later also show up in
            // it.
            return Collections.unmodifiableMap(handlers);
        }

        /** Lets every rule calculate and book the counter bookings of its handler. */
        public void updateBookingHandler() {
            // Each data books its own handler; no handler is created here, so only accounts passed
            // to getOrCreateBookingHandler take part.
            for (Map.Entry<CounterBookingData, CounterBookingData.BookingHandler> entry : handlers.entrySet()) {
                entry.getKey().updateBookingHandler(entry.getValue());
            }
        }

        public AutoCompleteBE getBusinessEvent() {
            return businessEvent;
        }
    }

    /**
     * The stored booking units of the last booking run per counter booking rule, so that the
     * counter bookings can be recalculated when a rule changes without rebooking the event.
     */
    final class PersistentBookingDataMap extends DefaultPersistentObject implements DefaultObjectGraphMember {

        /**
         * Field index 0; code outside the _ln_ methods reaches it only through getMap and
         * setField.
         */
        private PersistentMap<CounterBookingData, PersistentList<PersistentBookingUnit>> unitsByData;

        /**
         * Needs a current Transaction. A handler with no units still gets a key with an empty
         * list, so its rule is still known to deregister and registerListeners.
         */
        public PersistentBookingDataMap(BookingDataMap bookingDataMap) {
            super();
            PersistentMap<CounterBookingData, PersistentList<PersistentBookingUnit>> map = new PersistentHashMap<>();
            for (Map.Entry<CounterBookingData, CounterBookingData.BookingHandler> entry
                    : bookingDataMap.getBookingHandlers().entrySet()) {
                PersistentList<PersistentBookingUnit> units = new PersistentArrayList<>();
                // Each unit is copied into a new persistent object; the map holds no reference to
                // the handler.
                for (Iterator<CounterBookingData.BookingHandler.BookingUnit> it = entry.getValue().iterator(); it.hasNext();) {
                    units.add(new PersistentBookingUnit(it.next()));
                }
                map.put(entry.getKey(), units);
            }
            // Written through the change manager rather than assigned directly, so the value is
            // recorded in the transaction.
            setField(map, 0, Transaction.current());
        }

        @SuppressWarnings("unchecked")
        private PersistentMap<CounterBookingData, PersistentList<PersistentBookingUnit>> getMap() {
            return (PersistentMap<CounterBookingData, PersistentList<PersistentBookingUnit>>) getField(0, Transaction.current());
        }

        /**
         * Handlers refilled with the stored units, for the rules of the given counter booking only.
         */
        public Map<CounterBookingData, List<CounterBookingData.BookingHandler>> createBookingHandler(
                CounterBooking counterBooking, AutoCompleteBE businessEvent, EntryUpdateHandler entryUpdateHandler,
                ValuationLevelDelta valuationLevel) {
            Map<CounterBookingData, List<CounterBookingData.BookingHandler>> result = new LinkedHashMap<>();
            for (Map.Entry<CounterBookingData, PersistentList<PersistentBookingUnit>> entry : getMap().entrySet()) {
                CounterBookingData data = entry.getKey();
                // Compared by identity; stored data of every other rule is skipped.
                if (data.getCounterBooking() != counterBooking) {
                    continue;
                }
                // Rebuilt handlers are always created with entries enabled, whatever flag the
                // original booking run used.
                CounterBookingData.BookingHandler handler = new CounterBookingData.BookingHandler(data,
                        entryUpdateHandler, businessEvent, valuationLevel, true);
                for (PersistentBookingUnit unit : entry.getValue()) {
                    // Units are added in their stored list order.
                    handler.addUnit(unit.toBookingUnit());
                }
                // The source map has unique keys and the result uses the same keys, so each list
                // ends up with exactly one handler.
                result.computeIfAbsent(data, d -> new ArrayList<>()).add(handler);
            }
            return result;
        }

        /** Removes the event from all rules it was registered with. */
        public void deregister(AutoCompleteBE businessEvent) {
            // Loops over a copy of the keys, so the loop is not disturbed if deregistering changes
            // the stored map.
            for (CounterBookingData data : new ArrayList<>(getMap().keySet())) {
                // Data with no counter booking has nothing to deregister from and is skipped.
                if (data.getCounterBooking() != null) {
                    data.getCounterBooking().deregisterAutoCompleteBE(businessEvent);
                }
            }
        }

        /** The owners of the rules used are the subjects the event listens to. */
        public void registerListeners(ListenerRegistrationHelper helper) {
            for (CounterBookingData data : getMap().keySet()) {
                CounterBooking counterBooking = data.getCounterBooking();
                // instanceof also filters out a null owner, so only owners that are listener
                // subjects get registered.
                if (counterBooking != null && counterBooking.getOwner() instanceof PersistentListenerSubject) {
                    helper.register((PersistentListenerSubject) counterBooking.getOwner());
                }
            }
        }

        /** Forgets the units of the rules owned by the killed owner. */
        public void subjectKilled(CounterBookingOwner owner) {
            // removeIf on the key set removes the entries from the stored map itself, dropping
            // entries without a counter booking as well as those of the killed owner.
            getMap().keySet().removeIf(data -> data.getCounterBooking() == null
                    || owner.equals(data.getCounterBooking().getOwner()));
        }

        /**
         * Reads go through the change manager of the given transaction, which maps index 0 to
         * unitsByData by way of _ln_getFieldValue.
         */
        private Object getField(int index, Transaction t) {
            return _ln_getChangeManager(t).getFieldValue(this, index, t);
        }

        private void setField(Object value, int index, Transaction t) {
            _ln_getChangeManager(t).setFieldValue(this, index, value, t);
        }

        @Override
        public Object _ln_getFieldValue(int index) {
            // Only index 0 exists; _ln_getFieldCount returns 1 to match.
            if (index == 0) {
                return unitsByData;
            }
            throw new IllegalStateException("wrong index: " + index);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void _ln_setFieldValue(int index, Object value) {
            if (index == 0) {
                unitsByData = (PersistentMap<CounterBookingData, PersistentList<PersistentBookingUnit>>) value;
                return;
            }
            throw new IllegalStateException("wrong index: " + index);
        }

        @Override
        public int _ln_getFieldCount() {
            return 1;
        }

        @Override
        public String _ln_getFieldName(int index) {
            if (index == 0) {
                return "unitsByData";
            }
            throw new IllegalStateException("wrong index: " + index);
        }

        @Override
        public boolean _ln_isSwappedField(int index) {
            if (index == 0) {
                return false;
            }
            throw new IllegalStateException("wrong index: " + index);
        }

        /**
         * Restore constructor: it sets no field; the persistence layer fills unitsByData through
         * _ln_setFieldValue.
         */
        public PersistentBookingDataMap(LogConstructorElement element) {
            super(element);
        }

        public PersistentBookingDataMap(InstanceConstructorElement element) {
            super(element);
        }
    }

    /** A stored {@link CounterBookingData.BookingHandler.BookingUnit}. */
    final class PersistentBookingUnit extends DefaultPersistentObject implements DefaultObjectGraphMember {

        /**
         * The order here fixes the indices 0 to 6 used by the constructor, toBookingUnit and both
         * switches; the field count is this array's length.
         */
        private static final String[] FIELD_NAMES = { "account", "profitCenter", "transactionType",
                "legalEntityPartnerItem", "day", "value", "transactionCurrency" };

        private Account account;
        private ProfitCenter profitCenter;
        private TransactionType transactionType;
        private LegalEntityPartnerItem legalEntityPartnerItem;
        /**
         * Kept as the integer form from Date.getDateAsInteger and turned back into a Date by
         * decodeDay.
         */
        private Integer day;
        private Long value;
        private TransactionCurrency transactionCurrency;

        /**
         * Copies every unit property into its index slot inside the current transaction; the day
         * is stored as an integer.
         */
        PersistentBookingUnit(CounterBookingData.BookingHandler.BookingUnit unit) {
            super();
            Transaction t = Transaction.current();
            setField(unit.getAccount(), 0, t);
            setField(unit.getProfitCenter(), 1, t);
            setField(unit.getTransactionType(), 2, t);
            setField(unit.getLegalEntityPartnerItem(), 3, t);
            setField(unit.getDay().getDateAsInteger(), 4, t);
            setField(unit.getValue(), 5, t);
            setField(unit.getTransactionCurrency(), 6, t);
        }

        CounterBookingData.BookingHandler.BookingUnit toBookingUnit() {
            Transaction t = Transaction.current();
            // Casts follow the index order of FIELD_NAMES. A null stored day fails when it is
            // unboxed for decodeDay.
            return new CounterBookingData.BookingHandler.BookingUnit((Account) getField(0, t), (ProfitCenter) getField(1, t),
                    (TransactionType) getField(2, t), (LegalEntityPartnerItem) getField(3, t),
                    decodeDay((Integer) getField(4, t)), (Long) getField(5, t), (TransactionCurrency) getField(6, t));
        }

        /** Decodes the yyyymmdd form of {@link Date#getDateAsInteger()}. */
        private static Date decodeDay(int yyyymmdd) {
            // Splits the digits: for 12345678, dividing by 10000 gives 1234 as the year, dividing
            // by 100 and taking the remainder by 100 gives 56 as the month, and the remainder by
            // 100 gives 78 as the day.
            return Date.valueOf(yyyymmdd / 10000, (yyyymmdd / 100) % 100, yyyymmdd % 100);
        }

        private Object getField(int index, Transaction t) {
            return _ln_getChangeManager(t).getFieldValue(this, index, t);
        }

        private void setField(Object fieldValue, int index, Transaction t) {
            _ln_getChangeManager(t).setFieldValue(this, index, fieldValue, t);
        }

        @Override
        public Object _ln_getFieldValue(int index) {
            // The cases must match FIELD_NAMES; any index outside 0 to 6 throws.
            switch (index) {
            case 0: return account;
            case 1: return profitCenter;
            case 2: return transactionType;
            case 3: return legalEntityPartnerItem;
            case 4: return day;
            case 5: return value;
            case 6: return transactionCurrency;
            default: throw new IllegalStateException("wrong index: " + index);
            }
        }

        @Override
        public void _ln_setFieldValue(int index, Object fieldValue) {
            // Each cast fails with ClassCastException if a value of another type reaches that
            // index.
            switch (index) {
            case 0: account = (Account) fieldValue; return;
            case 1: profitCenter = (ProfitCenter) fieldValue; return;
            case 2: transactionType = (TransactionType) fieldValue; return;
            case 3: legalEntityPartnerItem = (LegalEntityPartnerItem) fieldValue; return;
            case 4: day = (Integer) fieldValue; return;
            case 5: value = (Long) fieldValue; return;
            case 6: transactionCurrency = (TransactionCurrency) fieldValue; return;
            default: throw new IllegalStateException("wrong index: " + index);
            }
        }

        @Override
        public int _ln_getFieldCount() {
            // Adding a field needs a new name here, plus a matching case in both switches and in
            // the constructor.
            return FIELD_NAMES.length;
        }

        @Override
        public String _ln_getFieldName(int index) {
            // Rejects negative indices and indices past the last name before the array is read.
            if (index < 0 || index >= FIELD_NAMES.length) {
                throw new IllegalStateException("wrong index: " + index);
            }
            return FIELD_NAMES[index];
        }

        @Override
        public boolean _ln_isSwappedField(int index) {
            if (index < 0 || index >= FIELD_NAMES.length) {
                throw new IllegalStateException("wrong index: " + index);
            }
            // No field of a unit is swapped.
            return false;
        }

        public PersistentBookingUnit(LogConstructorElement element) {
            super(element);
        }

        public PersistentBookingUnit(InstanceConstructorElement element) {
            super(element);
        }
    }
}
