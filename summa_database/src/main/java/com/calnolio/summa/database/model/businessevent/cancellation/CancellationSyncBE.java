/*
 * Keeps a persistent, insertion-ordered map from cancellation events to an on/off flag, and turns
 * the flagged events into booking entries in the first month of the time level's usable range.
 * Events enter the map through register, registerLegacy, reloadDataContainer (which registers
 * every event CancellationBEExtentHandler returns for that month and area) and the synchronization
 * that refreshAndRebook hands to CancellationBEHandler. updateBookingHandler first applies the
 * flags of an edited container. It then asks each existing, activated event for its cancellation
 * bookings and drops events whose objects are deleted. The map sits in one persistence slot after
 * the superclass's fields and is written to XML as one child per event with OID and flag.
 */
package com.calnolio.summa.database.model.businessevent.cancellation;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.AutoKillBusinessEvent;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.InvisibleBusinessEvent;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.ValidateBusinessEventAccountPlacementHelper;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.CancellationSyncBEDataContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentLinkedHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The invisible business event of a planning journal that books the cancellations (stornos) of
 * the {@link CancellationBE}s of the actual level whose cancellation month lies within the
 * planning level: each registered event adds its cancellation bookings for the first usable month
 * of the planning level. The user can switch the cancellation of single registered events off.
 */
public class CancellationSyncBE extends BusinessEvent implements AutoKillBusinessEvent, InvisibleBusinessEvent,
        DefaultObjectGraphMember {

    /**
     * Own slots are shifted by this count, so REGISTERED_SLOT is field index 8. Every index below
     * 8 is passed to the superclass, so this must equal the number of fields the superclass
     * handles.
     */
    private static final int SUPER_FIELD_COUNT = 8;
    private static final int REGISTERED_SLOT = 0;
    private static final int FIELD_COUNT = 1;

    /**
     * Shared by fillXMLElement, which writes these children, and the XML constructor, which reads
     * them back; a change must go to both.
     */
    private static final String REGISTERED_TAG = "RegisteredCancellationBE";

    /** The registered cancellation events with their "storno activated" flag. */
    private PersistentMap<CancellationBE, Boolean> registeredBEs;

    /**
     * The slot is filled at once because getRegistered casts the slot value and every method here
     * uses the map without a null check.
     */
    public CancellationSyncBE(@NotNull TimeLevel timeLevel, @NotNull AccountingArea accountingArea) {
        super(timeLevel, accountingArea);
        setSlot(new PersistentLinkedHashMap<CancellationBE, Boolean>(), REGISTERED_SLOT, Transaction.current());
    }

    /**
     * Each child whose OID resolves to a CancellationBE is registered with its stored flag. OIDs
     * that resolve to nothing or to another type are skipped without error, and a repeated OID
     * keeps the flag of its last child because put overwrites.
     */
    public CancellationSyncBE(LNElement element) {
        super(element);
        setSlot(new PersistentLinkedHashMap<CancellationBE, Boolean>(), REGISTERED_SLOT, Transaction.current());
        for (LNElement child : element.getChildren(REGISTERED_TAG)) {
            long oid = XMLUtil.getLong(child, "oid");
            // getIdentifiableOptional yields an Optional, so an unknown OID simply books nothing
            // instead of throwing.
            IdentifiableManager.current().<Identifiable>getIdentifiableOptional(oid).ifPresent(identifiable -> {
                if (identifiable instanceof CancellationBE) {
                    getRegistered().put((CancellationBE) identifiable, XMLUtil.getBoolean(child, "stornoActivated"));
                }
            });
        }
    }

    /** A new sync event of the journal registered with the same events (and flags) as the source. */
    public static CancellationSyncBE createCopyForNewJournal(@NotNull CancellationSyncBE source, @NotNull Journal journal) {
        // The copy takes the target journal's time level and financial area, cast to
        // AccountingArea, then takes over every registered event together with its flag, including
        // events switched off.
        CancellationSyncBE copy = new CancellationSyncBE(journal.getTimeLevel(), (AccountingArea) journal.getFinancialArea());
        copy.getRegistered().putAll(source.getRegistered());
        return copy;
    }

    @SuppressWarnings("unchecked")
    private PersistentMap<CancellationBE, Boolean> getRegistered() {
        return (PersistentMap<CancellationBE, Boolean>) getSlot(REGISTERED_SLOT, Transaction.current());
    }

    /** Registers the event with activated cancellation; a registered event keeps its flag. */
    public void register(@NotNull CancellationBE be) {
        // reloadDataContainer calls this for every current target, so a flag the user switched off
        // survives a reload.
        getRegistered().putIfAbsent(be, Boolean.TRUE);
    }

    /**
     * Registers an event found when a database of an older version is imported; at that time all
     * registered cancellations were booked, so the cancellation is activated.
     */
    public void registerLegacy(@NotNull CancellationBE be) {
        // Unlike register, put overwrites, so an event already stored with FALSE becomes TRUE
        // here.
        getRegistered().put(be, Boolean.TRUE);
    }

    /**
     * Removing an unregistered event does nothing. An event registered again after removal starts
     * over with TRUE.
     */
    public void deregister(@NotNull CancellationBE be) {
        getRegistered().remove(be);
    }

    public boolean isStornoActivated(@NotNull CancellationBE be) {
        // Both an unregistered event (null) and a switched-off one (FALSE) give false.
        return Boolean.TRUE.equals(getRegistered().get(be));
    }

    public void setStornoActivated(@NotNull CancellationBE be, boolean activated) {
        // Only flags of registered events change; an unknown event is not added, so this cannot
        // register anything.
        if (getRegistered().containsKey(be)) {
            getRegistered().put(be, activated);
        }
    }

    /** Registers the current target events of the journal and returns the data of this event. */
    public CancellationSyncBEDataContainer reloadDataContainer() {
        // The same month updateBookingHandler books in, so registration and booking agree on which
        // events apply.
        Month firstMonth = getTimeLevel().getUsableMonthRange().getFirstMonth();
        // Events are only added here, never removed; an event no longer returned stays registered
        // until deregister is called or its object is deleted and the next booking drops it.
        for (Iterator<CancellationBE> it = CancellationBEExtentHandler.getBEsByMonthAndArea(firstMonth, getFinancialArea()); it.hasNext();) {
            register(it.next());
        }
        return generateDataContainer();
    }

    /** Synchronizes the registered events with the current targets and books again. */
    public void refreshAndRebook() {
        // Passes this event and its own journal; all further work is done by
        // CancellationBEHandler.
        CancellationBEHandler.synchronize(this, getJournal());
    }

    private boolean isExistent(CancellationBE be) {
        // An event counts as existent as long as the IdentifiableManager does not report its OID
        // deleted. Deleted events stay in the map until updateBookingHandler removes them.
        return !IdentifiableManager.current().isDeleted(be.getObjectID());
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public CancellationSyncBEDataContainer generateDataContainer() {
        // The base data comes from fillDataContainer. Then each registered event adds one entry:
        // OID, name, symbol, whether it still exists, and its flag. Deleted events are listed too,
        // flagged as not existent.
        CancellationSyncBEDataContainer container = new CancellationSyncBEDataContainer();
        fillDataContainer(container, getTimeLevel(), getFinancialArea());
        for (Map.Entry<CancellationBE, Boolean> entry : getRegistered().entrySet()) {
            CancellationBE be = entry.getKey();
            // Only BusinessEvent implementations provide a symbol, and a null symbol is replaced
            // by NIL, so the container never receives null.
            Symbol symbol = be instanceof BusinessEvent ? ((BusinessEvent) be).getSymbol() : Symbol.NIL;
            container.addRegisteredBE(be.getObjectID(), be.getNameAsString(), symbol == null ? Symbol.NIL : symbol,
                    isExistent(be), Boolean.TRUE.equals(entry.getValue()));
        }
        container.sort();
        return container;
    }

    /**
     * Example: A and B are registered with TRUE, C is deleted, and an edited container switches B
     * off. The flags become A TRUE and B FALSE. Only A books, B stays registered without entries,
     * and C is removed after the loop.
     */
    @Override
    protected void updateBookingHandler(BusinessEventDataContainer dataContainer, EntryUpdateHandler handler) {
        // an edited container carries the flags chosen by the user
        if (dataContainer instanceof CancellationSyncBEDataContainer && !((CancellationSyncBEDataContainer) dataContainer).isSynchronize()) {
            // Entries are matched by OID against every registered key. Container OIDs with no
            // registered event are ignored. The keys are copied into a list first so the map is
            // not iterated while put writes to it.
            for (CancellationSyncBEDataContainer.RegisteredBE registeredBE
                    : ((CancellationSyncBEDataContainer) dataContainer).getSortedRegisteredBEs()) {
                for (CancellationBE be : new ArrayList<>(getRegistered().keySet())) {
                    if (be.getObjectID() == registeredBE.getOid()) {
                        getRegistered().put(be, registeredBE.isStornoActivated());
                    }
                }
            }
        }
        // Every booking of every registered event falls into this single month and is dated to its
        // first day.
        MonthRange usableRange = getTimeLevel().getUsableMonthRange();
        Month bookingMonth = usableRange.getFirstMonth();
        // Deleted events are only collected here and removed after the loop, because removing them
        // inside it would change the map being iterated.
        List<CancellationBE> vanished = new ArrayList<>();
        for (Map.Entry<CancellationBE, Boolean> entry : getRegistered().entrySet()) {
            CancellationBE be = entry.getKey();
            if (!isExistent(be)) {
                vanished.add(be);
                continue;
            }
            // A null or FALSE flag books nothing, but the event stays registered so the user can
            // switch it on again.
            if (!Boolean.TRUE.equals(entry.getValue())) {
                continue;
            }
            // Each event books into its own valuation level delta. The delta is registered with
            // the handler before the BEHandler for it is requested.
            ValuationLevelDelta delta = be.getBookingValuationLevel();
            handler.registerValuationLevel(this, delta);
            EntryUpdateHandler.BEHandler beHandler = handler.getBEHandler(this, delta);
            be.addCancellationBookings(bookingMonth, (account, profitCenter, transactionType, partner, amount,
                    stornoBookingData, transactionCurrency) -> {
                // Zero amounts are dropped before any registration, so they leave neither an entry
                // nor a registered account. Account and currency are always registered; profit
                // center, transaction type and partner only when the callback supplies them.
                if (amount == 0) {
                    return;
                }
                handler.registerAccount(this, account);
                if (profitCenter != null) {
                    handler.registerProfitCenter(this, profitCenter);
                }
                if (transactionType != null) {
                    handler.registerTransactionType(this, transactionType);
                }
                if (partner != null) {
                    handler.registerLegalEntityPartnerValueProvider(this, partner);
                }
                handler.registerTransactionCurrency(this, transactionCurrency);
                beHandler.addEntry(account, profitCenter, LisaTimeUtil.toDate(bookingMonth.getFirstDay()), transactionType,
                        partner, amount, stornoBookingData, transactionCurrency);
            });
        }
        // Removal happens after all bookings, so a deleted event booked nothing in this run and is
        // gone from the next container.
        for (CancellationBE be : vanished) {
            getRegistered().remove(be);
        }
    }

    @Override
    protected boolean isClosable() {
        // This event is never closable.
        return false;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public Symbol getSymbol() {
        return Symbol.NIL;
    }

    @Override
    public BusinessEvent newInstance(Journal targetJournal) {
        // A new planning journal starts with the same events and flags as this one.
        return createCopyForNewJournal(this, targetJournal);
    }

    @Override
    public BusinessEventDataContainer createCopyFor(Journal targetJournal) {
        // No data is copied. The target event derives its bookings from its own registered events.
        return CancellationSyncBEDataContainer.synchronizeContainer;
    }

    @Override
    protected BusinessEventDataContainer fitToTimeLevelMonthRange(MonthRange monthRange) {
        // the bookings are derived from the registered events for the (new) first month
        return CancellationSyncBEDataContainer.synchronizeContainer;
    }

    @Override
    @NotNull
    public UIText getBusinessEventType() {
        return UIText.DE("Storno-Synchronisation");
    }

    /**
     * The bookings use the amounts the registered events supply each time. For that reason this
     * hook and the other replacement and change hooks below answer with the shared synchronize
     * container instead of an edited copy.
     */
    @Override
    public BusinessEventDataContainer decimalDigitsChanged(Set<Account>[] filteredValueAccountSet, int[] oldDigitsPerCurrency,
            int[] newDigitsPerCurrency) {
        return CancellationSyncBEDataContainer.synchronizeContainer;
    }

    @Override
    public BusinessEventDataContainer replaceAccounts(Set<Account> selectedElements, Account replaceWith) {
        return CancellationSyncBEDataContainer.synchronizeContainer;
    }

    @Override
    public BusinessEventDataContainer replaceProfitCenters(Set<ProfitCenter> selectedElements, ProfitCenter replaceWith) {
        return CancellationSyncBEDataContainer.synchronizeContainer;
    }

    @Override
    public void validateAccountPlacementChanged(ValidateBusinessEventAccountPlacementHelper handler) {
        // the bookings follow the registered events
    }

    @Override
    public BusinessEventDataContainer transactionCategoryChange(Set<Account>[] previousAccountsPerCurrency,
            TransactionCategory[] oldTxCategoryPerCurrency, TransactionCategory newCategory) {
        return CancellationSyncBEDataContainer.synchronizeContainer;
    }

    @Override
    public BusinessEventDataContainer replaceValuationLevelDelta(Set<ValuationLevelDelta> selectedElements,
            ValuationLevelDelta replaceWith) {
        return CancellationSyncBEDataContainer.synchronizeContainer;
    }

    @Override
    public PermittedTimeLevelType getPermittedTimeLevelType() {
        // Only planning time levels may hold this event.
        return PermittedTimeLevelType.ONLY_PANNING;
    }

    @Override
    protected void fillXMLElement(LNElement result) {
        // One child per map entry in map order, deleted events included. A null flag is written as
        // false.
        for (Map.Entry<CancellationBE, Boolean> entry : getRegistered().entrySet()) {
            LNElement child = new LNElement(REGISTERED_TAG);
            child.setAttribute("oid", XMLUtil.toString(entry.getKey().getObjectID()));
            child.setAttribute("stornoActivated", XMLUtil.toString(Boolean.TRUE.equals(entry.getValue())));
            result.addChild(child);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // persistence

    private Object getSlot(int slot, Transaction t) {
        // Shifts the slot by SUPER_FIELD_COUNT, so slot 0 is field index 8 of the change manager.
        return _ln_getChangeManager(t).getFieldValue(this, slot + SUPER_FIELD_COUNT, t);
    }

    private void setSlot(Object value, int slot, Transaction t) {
        _ln_getChangeManager(t).setFieldValue(this, slot + SUPER_FIELD_COUNT, value, t);
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indexes 0 to 7 go to the superclass, index 8 returns the map, and any higher index
        // throws.
        if (index < SUPER_FIELD_COUNT) {
            return super._ln_getFieldValue(index);
        }
        if (index - SUPER_FIELD_COUNT == REGISTERED_SLOT) {
            return registeredBEs;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void _ln_setFieldValue(int index, Object value) {
        if (index < SUPER_FIELD_COUNT) {
            super._ln_setFieldValue(index, value);
            return;
        }
        if (index - SUPER_FIELD_COUNT == REGISTERED_SLOT) {
            // The only place registeredBEs is assigned; the persistence layer delivers the map
            // through here.
            registeredBEs = (PersistentMap<CancellationBE, Boolean>) value;
            return;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        // Eight superclass fields plus one own field, nine in all.
        return SUPER_FIELD_COUNT + FIELD_COUNT;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < SUPER_FIELD_COUNT) {
            return super._ln_getFieldName(index);
        }
        if (index - SUPER_FIELD_COUNT == REGISTERED_SLOT) {
            return "registeredBEs";
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < SUPER_FIELD_COUNT) {
            return super._ln_isSwappedField(index);
        }
        if (index - SUPER_FIELD_COUNT == REGISTERED_SLOT) {
            // The map field is not swapped.
            return false;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * These persistence constructors set no slot, unlike the two constructors above; they only
     * pass the element to the superclass.
     */
    public CancellationSyncBE(LogConstructorElement element) {
        super(element);
    }

    public CancellationSyncBE(InstanceConstructorElement element) {
        super(element);
    }
}
