/*
 * Keeps, for one journal, the folder tree that files its business events, the set of
 * historical-rate journal handlers, and a cache of booked values for historical-rate conversion.
 * Persistent fields are read and written through the current transaction's change manager, at an
 * index made of the superclass field count plus a local offset. The normal constructor builds the
 * root folder, can create handlers, and schedules an insert notification keyed by financial area
 * and time level. The XML path builds a bare object and then calls initByXMLElement, which
 * restores the handlers and the folders. Booking entries add signed amounts to the cache, and
 * doKill kills the tree and schedules the matching remove notification.
 */
package com.calnolio.summa.database.model.businessevent.report;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.InvisibleBusinessEvent;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.transactiontype.DefaultTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConverter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateBookedValuesProvider;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateCurrencyConverter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateJournalHandler;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateBE;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.PersistentHistoricalRateBookedValuesProvider;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.fi.fi_currency2.HistoricalRateJournalHandlerType;
import com.calnolio.summa.shared.notification.JournalKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_locale.BaseLocaleManager;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Live values are reached through readField and writeField with the current transaction; the plain
 * Java fields below are what the _ln_ accessors at the end of the class expose.
 */
public class JournalFolderHandler extends DefaultIdentifiable implements Searchable, DefaultObjectGraphMember {
    /**
     * Supplies the financial area and time level that name the root folder and key the
     * notifications, and the first month that bookings are counted from.
     */
    private Journal journal;

    private JournalFolder rootFolder;

    /**
     * Entries come from addHistoricalRateBEHandler, from XML import or from the currency facade;
     * they leave through applyHandlerUpdate or removeHistoricalRateBEHandler.
     */
    private PersistentSet<HistoricalRateJournalHandler> historicalRateJournalHandlers;

    /**
     * Filled by updateBookedHistoricalValues with signed amounts, and returned together with the
     * handlers' own providers by getAllBookedHistoricalValuesProvidesFromJournal.
     */
    private PersistentHistoricalRateBookedValuesProvider bookedHistoricalValuesCache;

    /**
     * German label of the data-import folder, translated with the data format context before each
     * lookup in getFolderForMonth.
     */
    private static UIName dataImportName = UIName.DE("Datenimporte");

    /**
     * Import constructor: it sets the journal, an empty handler set and a fresh cache, but no root
     * folder and no insert notification; the root folder is written later by initByXMLElement.
     */
    private JournalFolderHandler(Journal journal, long oid, int poolID) {
        super(oid, poolID, (NameData) Name.NIL);
        Transaction txn = Transaction.current();
        writeField(new PersistentHashSet<>(), _FI0_historicalRateJournalHandlers, txn);
        bookedHistoricalValuesCache = new PersistentHistoricalRateBookedValuesProvider();
        writeField(journal, _FI0_journal, txn);
    }

    private JournalFolderHandler(Journal journal, boolean createHistoricalRateBEs) {
        super();
        Transaction txn = Transaction.current();
        writeField(new PersistentHashSet<>(), _FI0_historicalRateJournalHandlers, txn);
        this.bookedHistoricalValuesCache = new PersistentHistoricalRateBookedValuesProvider();
        // The journal must be written before createRootFolder runs, because that method reads the
        // journal field for the folder name and owner.
        writeField(journal, _FI0_journal, txn);
        // The root folder must exist before the handler update, because the currency facade
        // receives it when a handler is created.
        writeField(createRootFolder(), _FI0_rootFolder, txn);
        if (createHistoricalRateBEs) {
            // The handler set was just created empty, so this takes the creating branch of
            // applyHandlerUpdate, or returns at once when the area has no active currency
            // conversions.
            updateHistoricalRateBEHandlers(false, true);
        }
        // doKill builds the same key from the same two object IDs, so the insert and remove
        // notifications refer to the same journal entry.
        JournalKey classAndTimeLevelOID = new JournalKey(journal.getFinancialArea().getObjectID(),
                journal.getTimeLevel().getObjectID());
        NotificationHandler.current().schedule(
                new IdentifiableInsertEvent(classAndTimeLevelOID, journal, getRootFolder(), 0));
    }

    /**
     * Creates an instance with a given object ID and pool; the caller must follow up with
     * initByXMLElement to get a root folder.
     */
    public static JournalFolderHandler createJournalFolderHandlerForXMLImport(final Journal journal, final long oid,
                                                                              final int poolID) {
        return new JournalFolderHandler(journal, oid, poolID);
    }

    /**
     * Creates a complete instance with a root folder; the flag controls whether historical-rate
     * handlers are set up at once.
     */
    public static JournalFolderHandler createJournalFolderHandler(final Journal journal,
                                                                final boolean createHistoricalRateBEs) {
        return new JournalFolderHandler(journal, createHistoricalRateBEs);
    }

    /**
     * Will add/remove the historical rate BEs handlers according to the current financial area settings. And update
     * the transaction amounts of those handlers if something has changed.
     *
     * @param canRemoveAllHandlers passed on to the update of each handler
     * @param canFinishAssistantAndKeepCreatedHandlers if false and no handler was generated by the assistant, the user
     *                             will get a message that all handlers will be removed and will be asked to confirm
     *                             the operation.
     */
    public void updateHistoricalRateBEHandlers(boolean canRemoveAllHandlers, boolean canFinishAssistantAndKeepCreatedHandlers) {
        // Passes no master element, so in applyHandlerUpdate handingToSlave is true and removals
        // go through the assistant and confirmation checks.
        applyHandlerUpdate(canRemoveAllHandlers, null, canFinishAssistantAndKeepCreatedHandlers);
    }

    /**
     * Will add/remove the historical rate BEs handlers according to the current financial area settings. And update
     * the transaction amounts of those handlers if something has changed.
     *
     * @param capable              (optional: can be null) master element passed on to the handlers
     * @param canFinishAssistantAndKeepCreatedHandlers - if true, handlers are removed without asking for confirmation
     */
    private void applyHandlerUpdate(boolean canRemoveAllHandlers, MasterCapable capable, boolean canFinishAssistantAndKeepCreatedHandlers) {
        Transaction txn = Transaction.current();
        // An empty set means there is nothing to update or remove, so the only possible action is
        // to create a handler.
        if (((PersistentSet<HistoricalRateJournalHandler>) readField(_FI0_historicalRateJournalHandlers, txn)).isEmpty()) {
            // currency translation should not be active, so don't create it
            if (((Journal) readField(_FI0_journal, txn)).getFinancialArea().getCurrencySupport()
                    .getActiveCurrencyConversions().isEmpty()) {
                return;
            }
            // Passes this object so the facade can work with this handler owner, together with the
            // root folder that new handler entries belong under.
            SummaRoot.current().getCurrencyFacade().createHistoricalRateBEHandler((Journal) readField(_FI0_journal, txn),
                    (JournalFolder) readField(_FI0_rootFolder, txn), capable, this);
        } else {
            boolean currencyTranslationIsOff = ((Journal) readField(_FI0_journal, txn)).getFinancialArea()
                    .getCurrencySupport().getActiveCurrencyConversions().isEmpty();
            boolean exitsHandlerGeneratedByAssistant = hasAssistantGeneratedHandler();
            // A null master means the call did not come from a master; a non-null master kills
            // handlers directly, without asking the user.
            boolean handingToSlave = capable == null;
            FinancialArea fa = ((Journal) readField(_FI0_journal, txn)).getFinancialArea();
            TimeLevel timeLevel = ((Journal) readField(_FI0_journal, txn)).getTimeLevel();
            boolean faIsConsolidationArea = fa instanceof PersistentConsolidationArea;
            // Only accounting and consolidation areas are accepted; any other area type throws
            // before any handler is touched.
            if (!(fa instanceof PersistentAccountingArea) && !faIsConsolidationArea) {
                throw new IllegalStateException("snh: expected financialArea type " + fa.getClass().getName());
            }
            // Iterates over a copy, because the loop body removes handlers from the persistent
            // set.
            for (Iterator<HistoricalRateJournalHandler> iterator = new ArrayList<>((PersistentSet<HistoricalRateJournalHandler>) readField(
                    _FI0_historicalRateJournalHandlers, txn)).iterator(); iterator.hasNext(); ) {
                HistoricalRateJournalHandler historicalRateJournalHandler = iterator.next();
                // Every handler is updated first, whether or not conversion is still active; when
                // conversions remain active the loop simply moves on.
                historicalRateJournalHandler.updateHistoricalRateBEs(canRemoveAllHandlers, capable);
                if (!currencyTranslationIsOff) {
                    continue;
                }
                // A master request skips the user checks: the handler is killed and removed at
                // once.
                if (!handingToSlave) {
                    historicalRateJournalHandler.doKillOnMasterRequest(capable);
                    ((PersistentSet<HistoricalRateJournalHandler>) readField(_FI0_historicalRateJournalHandlers, txn))
                            .remove(historicalRateJournalHandler);
                    continue;
                }
                // This flag covers the whole set, so a single assistant-generated handler blocks
                // removal on the first pass, after only the first handler has been updated.
                if (exitsHandlerGeneratedByAssistant) {
                    if (faIsConsolidationArea) {
                        throw new IllegalUserActionException(UITextBlock
                                .textDE("Die Wechselkurstabellen des Konsolidierungskreises '%1' konnten nicht "
                                        + "entfernt werden. In folgender Datenebene sind Elemente vom Typ "
                                        + "'Umrechnung mit historischen Kursen - App' vorhanden:\n\n"
                                        + "-'%2'")
                                .param("%1", (Data) fa.getName()).param("%2", (Data) timeLevel.getName()).build());
                    } else {
                        throw new IllegalUserActionException(UITextBlock
                                .textDE("Die Wechselkurstabellen des Buchungskreises '%1' konnten nicht "
                                        + "entfernt werden. In folgender Datenebene sind Elemente vom Typ "
                                        + "'Umrechnung mit historischen Kursen - App' vorhanden:\n\n"
                                        + "-'%2'")
                                .param("%1", (Data) fa.getName()).param("%2", (Data) timeLevel.getName()).build());
                    }
                }
                // without confirmation the user is asked before all handlers are removed
                if (!canFinishAssistantAndKeepCreatedHandlers) {
                    if (faIsConsolidationArea) {
                        throw new IllegalUserActionException(UITextBlock
                                .textDE("Es werden alle benutzerdefinierten Elemente vom Typ "
                                        + "'Umrechnung mit historischen Kursen' gelöscht, da dem Konsolidierungskreis "
                                        + "'%1' keine Wechselkurstabellen zugeordnet sind.\n"
                                        + "Möchten Sie fortfahren?")
                                .param("%1", (Data) fa.getName()).build(), "needConfirmationToRemoveAllHistoricalRates");
                    } else {
                        throw new IllegalUserActionException(UITextBlock
                                .textDE("Es werden alle benutzerdefinierten Elemente vom Typ "
                                        + "'Umrechnung mit historischen Kursen' gelöscht, da dem Buchungskreis "
                                        + "'%1' keine Wechselkurstabellen zugeordnet sind.\n"
                                        + "Möchten Sie fortfahren?")
                                .param("%1", (Data) fa.getName()).build(), "needConfirmationToRemoveAllHistoricalRates");
                    }

                }
                // Reached only when currency translation is off, no master was given, no handler
                // came from the assistant, and removal is confirmed.
                historicalRateJournalHandler.doKillOnMasterRequest(capable);
                ((PersistentSet<HistoricalRateJournalHandler>) readField(_FI0_historicalRateJournalHandlers, txn))
                        .remove(historicalRateJournalHandler);
            }
        }
    }

    /**
     * Adds the handler to the persistent set; set semantics decide whether a handler that is
     * already there is added again.
     */
    public void addHistoricalRateBEHandler(HistoricalRateJournalHandler handler) {
        Transaction txn = Transaction.current();
        ((PersistentSet<HistoricalRateJournalHandler>) readField(_FI0_historicalRateJournalHandlers, txn)).add(handler);
    }

    public void removeHistoricalRateBEHandler(HistoricalRateJournalHandler historicalRateBEHandler) {
        Transaction txn = Transaction.current();
        // The handler is detached from its parent in the tree first, then dropped from this
        // object's set.
        historicalRateBEHandler.getParent().removeChild(historicalRateBEHandler);
        ((PersistentSet<HistoricalRateJournalHandler>) readField(_FI0_historicalRateJournalHandlers, txn))
                .remove(historicalRateBEHandler);
    }

    public JournalFolder getRootFolder() {
        Transaction txn = Transaction.current();
        return (JournalFolder) readField(_FI0_rootFolder, txn);
    }

    /**
     * The root folder's name is built from journal data, so an edit event is scheduled on it to
     * let listeners pick up the change.
     */
    public void journalNameChanged() {
        getRootFolder().scheduleModelEditEvent();
    }

    /**
     * A null folder means the event must not be filed: it is already in the tree, or it is
     * invisible.
     */
    public void addToFolder(BusinessEvent businessEvent, Month month) {
        JournalFolder folder = getFolderForEvent(businessEvent, month);
        if (folder != null) {
            folder.addChild(businessEvent);
        }
    }

    /**
     * Does a linear scan of the handlers and returns the first one whose historical-rate entries
     * contain the given one; if none does, it throws instead of returning null.
     */
    public HistoricalRateJournalHandler getHistoricalRateJournalHandler(PersistentHistoricalRateBE historicalRateBE) {
        Transaction txn = Transaction.current();
        for (HistoricalRateJournalHandler historicalRateJournalHandler
                : (PersistentSet<HistoricalRateJournalHandler>) readField(_FI0_historicalRateJournalHandlers, txn)) {
            if (historicalRateJournalHandler.getAllHistoricalRateBEs().contains(historicalRateBE)) {
                return historicalRateJournalHandler;
            }
        }
        throw new IllegalStateException("snh: can't find HistoricalRateJournalHandler for " + historicalRateBE);
    }

    /**
     * Returns a read-only view over the live persistent set, not a snapshot.
     */
    public Set<HistoricalRateJournalHandler> getAllHistoricalRateJournalHandlers() {
        Transaction txn = Transaction.current();
        return Collections.unmodifiableSet(
                (PersistentSet<HistoricalRateJournalHandler>) readField(_FI0_historicalRateJournalHandlers, txn));
    }

    /**
     * Each call asks every handler for a newly created provider, then adds the shared
     * booked-values cache, so the result has at most one more element than there are handlers.
     */
    public Set<HistoricalRateBookedValuesProvider> getAllBookedHistoricalValuesProvidesFromJournal() {
        Set<HistoricalRateBookedValuesProvider> providers = new HashSet<>();

        for (HistoricalRateJournalHandler journalHandler : getAllHistoricalRateJournalHandlers()) {
            HistoricalRateBookedValuesProvider provider = journalHandler.createHistoricalRateBookedValuesProvider();
            providers.add(provider);
        }
        providers.add(bookedHistoricalValuesCache);

        return providers;
    }

    /**
     * Adds the entry's value with its own sign.
     */
    public void addToBookedHistoricalValuesCache(BookingEntry bookingEntry) {
        updateBookedHistoricalValues(bookingEntry, false);
    }

    /**
     * Adds the negated value, so removing an entry of 500 adds -500 and cancels the earlier +500
     * for the same keys.
     */
    public void removeFromBookedHistoricalValuesCache(BookingEntry bookingEntry) {
        updateBookedHistoricalValues(bookingEntry, true);
    }

    /**
     * Turns the entry into cache keys (valuation level, month offset from the journal's first
     * month, account, profit center, partner, transaction type, currency) and adds one amount in
     * the transaction currency's display currency and one per matching active conversion.
     */
    private void updateBookedHistoricalValues(BookingEntry bookingEntry, boolean transactionAmountMustBeNegative) {
        Transaction txn = Transaction.current();
        // Entries marked as no booking leave the cache untouched, even before the account check.
        if (bookingEntry.isNoBooking()) {
            return;
        }
        // A non-bookable account here is treated as a broken invariant and throws, rather than
        // skipping the entry.
        if (!(bookingEntry.getAccount() instanceof BookableAccount)) {
            throw new IllegalStateException(
                "This should not happen: To modify the booked historical values cache the provided BookingEntry must contain a BookableAccount.");
        }
        Month monthOfJournalStart = ((Journal) readField(_FI0_journal, txn)).getTimeLevel().getMonthRange().getFirstMonth();
        Month monthOfBooking = Month.create(bookingEntry.getDay().getYear(), bookingEntry.getDay().getMonth());
        // The month becomes an offset relative to the first month of the journal's time level,
        // using Month.subtract.
        int monthNumberOfBooking = monthOfBooking.subtract(monthOfJournalStart);
        // The area defaults for profit center, partner and transaction type are taken first and
        // replaced below by any value set on the entry.
        ProfitCenter profitCenter = bookingEntry.getBusinessEvent().getFinancialArea().getDefaultProfitCenter();
        LegalEntityPartnerItem partnerItem =
                SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner();

        DefaultTransactionType defaultTransactionType =
                SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType();
        TransactionCurrency trName = bookingEntry.getTransactionCurrency();

        // override profit center
        if (bookingEntry.getProfitCenter() != null) {
            profitCenter = bookingEntry.getProfitCenter();
        }
        // ..transaction type
        TransactionType transactionType = defaultTransactionType;
        if (bookingEntry.getTransactionType() != null) {
            transactionType = bookingEntry.getTransactionType();
        }
        // .. Legal Entity Partner
        if (bookingEntry.getLegalEntityPartnerItem() != null) {
            partnerItem = bookingEntry.getLegalEntityPartnerItem();
        }

        BookableAccount account = (BookableAccount) bookingEntry.getAccount();
        CurrencyConverter converter = bookingEntry.getCurrencyConverter();
        // Only entries converted with historical rates are cached; others return here after the
        // keys have been worked out, leaving the cache unchanged.
        if (!(converter instanceof HistoricalRateCurrencyConverter)) {
            return;
        }
        long transactionValue = bookingEntry.getValue();
        // The first amount is the unconverted transaction value, filed under the transaction
        // currency's own display currency.
        bookedHistoricalValuesCache.addBooking(
                bookingEntry.getValuationLevel(),
                monthNumberOfBooking,
                account,
                profitCenter,
                partnerItem,
                transactionType,
                trName,
                trName.getDisplayCurrency(),
                transactionAmountMustBeNegative ? - transactionValue : transactionValue);

        // Iterate over the active currency conversions whose source is the transaction currency of the BookingEntry
        // and add the transaction, converted into the conversion's display currency, to the historical rate value
        // provider as well
        for (CurrencyConversion activeCurrConversion : bookingEntry.getBusinessEvent().getFinancialArea()
                .getCurrencySupport().getActiveCurrencyConversionsBySource(trName)) {
            DisplayCurrency displayedCurrency = activeCurrConversion.getDisplayCurrency();
            // Each conversion gets its own converted value; for a removal it is negated the same
            // way as the base amount.
            long convertedValue = converter.calculateDisplayValue(
                transactionValue, activeCurrConversion.getTransactionCurrency(), displayedCurrency);
            bookedHistoricalValuesCache.addBooking(
                    bookingEntry.getValuationLevel(),
                    monthNumberOfBooking,
                    account,
                    profitCenter,
                    partnerItem,
                    transactionType,
                    trName,
                    displayedCurrency,
                    transactionAmountMustBeNegative ? -convertedValue : convertedValue);
        }

    }

    /**
     * Searches the folder tree that starts at the root folder, with no extra search elements.
     */
    public Identifiable search(SearchContext searchContext) {
        return (Identifiable)SearchUtil.search(searchContext,
                new SearchElementStructureManager(findRootFolder(), new SearchElement[0]));
    }

    @Nullable
    @Override
    public Set<Permission> getWriteAccessPermissions() {
        // Write permissions are those of the owning journal, so handler and journal share one
        // access rule.
        Transaction txn = Transaction.current();
        return ((Journal) readField(_FI0_journal, txn)).getWriteAccessPermissions();
    }

    @Override
    public boolean contextAllowsWriteAccess() {
        Transaction txn = Transaction.current();
        // Write access is granted when the superclass allows it or while a planning time level is
        // being created; both context flags default to false when missing.
        boolean allowWriteAccess =
                super.contextAllowsWriteAccess() ||
                        ((Boolean)txn.getContext(txn, "CreatePlanningTimeLevelContext", false));
        if (!allowWriteAccess) {
            // Failing both, an ongoing financial-area kill still grants access, so the handler can
            // be torn down with its area.
            allowWriteAccess = ((Boolean)txn.getContext(txn, "KillFinancialAreaContext", false));
            if (!allowWriteAccess) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> currentHints) {
        Transaction txn = Transaction.current();
        // Kills the folder tree before scheduling the remove notification; the notification still
        // passes the root folder read from the field.
        getRootFolder().kill(currentHints);
        JournalKey classAndTimeLevelOID =
                new JournalKey(((Journal) readField(_FI0_journal, txn)).getFinancialArea().getObjectID(),
                        ((Journal) readField(_FI0_journal, txn)).getTimeLevel().getObjectID());
        NotificationHandler.current().schedule(
                new IdentifiableRemoveEvent(classAndTimeLevelOID, (Journal) readField(_FI0_journal, txn),
                        getRootFolder(), 0));
    }

    /**
     * Adds no reasons, so this handler never objects to being killed.
     */
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {

    }

    /**
     * True when at least one handler has the GENERATED_BY_ASSISTENT type; applyHandlerUpdate then
     * refuses to remove handlers on a non-master call.
     */
    private boolean hasAssistantGeneratedHandler() {
        Transaction txn = Transaction.current();
        return ((PersistentSet<HistoricalRateJournalHandler>) readField(_FI0_historicalRateJournalHandlers, txn)).stream()
                .anyMatch(historicalRateJournalHandler ->
                        historicalRateJournalHandler.getHistoricalRateJournalHandlerType() ==
                                HistoricalRateJournalHandlerType.GENERATED_BY_ASSISTENT);
    }

    /**
     * Requires the journal field to be set already; the folder name takes the area name as %1 and
     * the time-level name as %2, and the journal is passed as the folder's owner.
     */
    private JournalFolder createRootFolder() {
        Transaction txn = Transaction.current();
        return new JournalFolder(
                (NameData) UIName.nameDE("Journal für %1 (%2)")
                        .param("%1", ((Journal) readField(_FI0_journal, txn)).getFinancialArea().getNameData())
                        .param("%2", ((Journal) readField(_FI0_journal, txn)).getTimeLevel().getNameData())
                        .build(), (Journal) readField(_FI0_journal, txn));
    }

    private JournalFolder getFolderForEvent(BusinessEvent businessEvent, Month month) {
        // If the root folder already reports a parent for the event, the event is already filed,
        // and returning null stops addToFolder from adding it a second time.
        JournalFolder folderForBusinessEvent = getRootFolder().getParentOf(businessEvent);
        if (folderForBusinessEvent != null) {
            return null;
        }

        if (businessEvent instanceof InvisibleBusinessEvent) {
            return null;
        }

        // Only default events of type SUSA_IMPORT go into the dated import folders; any other
        // visible event is filed directly under the root.
        if ((businessEvent instanceof DefaultBusinessEvent) &&
                ((DefaultBusinessEvent)businessEvent).getDefaultBEType() == DefaultBEType.SUSA_IMPORT) {
            if (month == null) {
                // Without a given month, the first month of the event's complete joined month
                // range is used.
                month = ((DefaultBusinessEvent)businessEvent).calculateCompleteJoinedMonthRange().getFirstMonth();
            }
            return getFolderForMonth(month);
        }

        return getRootFolder();
    }

    /**
     * Finds or creates three levels under the root, namely data-import folder, calendar-year
     * folder and month folder, matched by name, so later imports for the same month reuse the same
     * folder.
     */
    private JournalFolder getFolderForMonth(Month month) {
        Name dataImport = dataImportName.translate(BaseLocaleManager.getDataFormatContext());
        // The year is the calendar year that contains the month, named by that year's own name.
        Name year = Name.safeValueOf(month.getFirstYear(DeviantYear.calendarYear).getName());
        Name monthName = Name.safeValueOf(month.getName());

        JournalFolder dataImportFolder = getRootFolder().findChildFolder(dataImport);
        if (dataImportFolder == null) {
            dataImportFolder = new JournalFolder();
            // Each new folder is attached to its parent before its name is set, for all three
            // levels.
            getRootFolder().addChild(dataImportFolder);
            dataImportFolder.setName((NameData) dataImport);
        }

        JournalFolder yearFolder = dataImportFolder.findChildFolder(year);
        if (yearFolder == null) {
            yearFolder = new JournalFolder();
            dataImportFolder.addChild(yearFolder);
            yearFolder.setName((NameData) year);
        }

        JournalFolder monthFolder = yearFolder.findChildFolder(monthName);
        if (monthFolder == null) {
            monthFolder = new JournalFolder();
            yearFolder.addChild(monthFolder);
            monthFolder.setName((NameData) monthName);
        }

        return monthFolder;
    }

    private JournalFolder findRootFolder() {
        Transaction txn = Transaction.current();
        return (JournalFolder) readField(_FI0_rootFolder, txn);
    }

    /**
     * Writes the journal OID as an attribute, then one CurrencyTranslationHandler child per
     * handler, then a JournalFolders element holding every folder collected from the root.
     */
    public LNElement getXMLElement() {
        Transaction txn = Transaction.current();
        LNElement folder = super.getLNXMLElement("JournalFolderHandler", false);
        folder.setAttribute("journalOID", XMLUtil.toString(((Journal) readField(_FI0_journal, txn)).getObjectID()));
        for (HistoricalRateJournalHandler historicalRateJournalHandler
                : (PersistentSet<HistoricalRateJournalHandler>) readField(_FI0_historicalRateJournalHandlers, txn)) {
            LNElement historicalRateJournalHandlerElement = historicalRateJournalHandler.getXMLElement("CurrencyTranslationHandler");
            folder.addChild(historicalRateJournalHandlerElement);
        }
        LNElement folders = new LNElement("JournalFolders");
        // With no root folder, as after the import constructor before initialisation, an empty
        // JournalFolders element is written.
        if (readField(_FI0_rootFolder, txn) != null) {
            List<JournalFolder> allChildren = new ArrayList<>();
            ((JournalFolder) readField(_FI0_rootFolder, txn)).collectFolders(allChildren);
            for (JournalFolder child : allChildren) {
                folders.addChild(child.getXMLElement());
            }
        }
        folder.addChild(folders);
        return folder;
    }

    /**
     * Counterpart of getXMLElement; a null element leaves the object unchanged, with no root
     * folder if it came from the import constructor.
     */
    public void initByXMLElement(LNElement xml) {
        Transaction txn = Transaction.current();
        if (xml == null) {
            return;
        }
        LNElement folders = xml.getChild("JournalFolders");
        if (folders == null) {
            // otherwise fall back to the "AllFoldersAndReports" element
            folders = xml.getChild("AllFoldersAndReports");
        }
        // Handlers are rebuilt by the currency facade and registered before any folder is created.
        List<LNElement> handlersWithRates = (List<LNElement>) (List) xml.getChildren("CurrencyTranslationHandler");
        for (LNElement handlersWithRate : handlersWithRates) {
            HistoricalRateJournalHandler historicalRateJournalHandler = SummaRoot.current().
                    getCurrencyFacade().createHistoricalRateBEHandler(handlersWithRate);
            addHistoricalRateBEHandler(historicalRateJournalHandler);
        }
        List<LNElement> mixedList = new ArrayList<>((List<LNElement>) (List) folders.getChildren());
        // Reversed, so that the last element of the list, which becomes the root folder, is created last.
        Collections.reverse(mixedList);
        for (int i = 0; i < mixedList.size(); i++) {
            LNElement mixedElement = mixedList.get(i);
            if (mixedElement.getName().equals("JournalFolder")) {
                // After the reversal the last index holds the first child in the XML; only that
                // element, if it is a JournalFolder, becomes the root and is tied to the journal.
                if (i == mixedList.size() - 1) {
                    writeField(new JournalFolder(mixedElement, (Journal) readField(_FI0_journal, txn)),
                            _FI0_rootFolder, txn);
                } else {
                    // Other folders are built from their element alone, and the result is not kept
                    // here.
                    new JournalFolder(mixedElement);
                }
            } else if (mixedElement.getName().equals("Report")) {
                // Report elements are turned into folder elements with a placeholder name, sorted
                // children, a grey bullet icon and the standard folder row format, then built like
                // any other folder.
                mixedElement.setAttribute("name", XMLUtil.toString("not used"));
                mixedElement.setAttribute("sortChildren", XMLUtil.toString(true));
                mixedElement.setAttribute("iconID", XMLUtil.toString(XMLUtil.toString(Symbol.BULLET_GREY_16.getIconID())));
                mixedElement.setAttribute("rowFormatID", XMLUtil.toString(XMLUtil.toString(
                        Resources.FORMAT_FOLDER_4_STANDARD)));
                new JournalFolder(mixedElement);
            } else {
                // An unknown element stops the import with an exception; handlers and folders
                // built before it are not removed here.
                throw new ClassCastException("Element " + mixedElement.getName() + " is of unknown Type!");
            }
        }
    }

    /**
     * Constructors used by the persistence layer to restore an instance from a log or snapshot
     * element.
     */
    public JournalFolderHandler(LogConstructorElement lce) { super(lce); }

    public JournalFolderHandler(InstanceConstructorElement ice) { super(ice); }

    // Generated code, do not modify!


    private static final int _FI0_journal = 0;
    private static final int _FI0_rootFolder = 1;
    private static final int _FI0_historicalRateJournalHandlers = 2;
    private static final int _FI0_bookedHistoricalValuesCache = 3;
    private static final int _FI0_spareField = 4;

    /**
     * Indices below the superclass count go to the superclass; the rest are shifted, so with 5
     * superclass fields index 6 maps to case 1, rootFolder.
     */
    @Override
    public Object _ln_getFieldValue(final int index) {
        if (index < super._ln_getFieldCount()) {
            return super._ln_getFieldValue(index);
        }
        switch (index - super._ln_getFieldCount()) {
            case 0:
                return journal;
            case 1:
                return rootFolder;
            case 2:
                return historicalRateJournalHandlers;
            case 3:
                return bookedHistoricalValuesCache;

            default:
                throw new IllegalStateException("wrong index: " + index);
        }

    }

    /**
     * Uses the same index shift as _ln_getFieldValue; an index past the four local fields falls
     * through the switch and throws.
     */
    @Override
    public void _ln_setFieldValue(final int index, final Object fieldValue) {
        if (index < super._ln_getFieldCount()) {
            super._ln_setFieldValue(index, fieldValue);
            return;
        }
        switch (index - super._ln_getFieldCount()) {
            case 0: {
                journal = (Journal)fieldValue;
                return;
            }
            case 1: {
                rootFolder = (JournalFolder)fieldValue;
                return;
            }
            case 2: {
                historicalRateJournalHandlers = (PersistentSet<HistoricalRateJournalHandler>)fieldValue;
                return;
            }
            case 3: {
                bookedHistoricalValuesCache = (PersistentHistoricalRateBookedValuesProvider)fieldValue;
                return;
            }
        }

        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Four local persistent fields follow the superclass fields.
     */
    @Override
    public int _ln_getFieldCount() { return super._ln_getFieldCount() + 4; }

    @Override
    public String _ln_getFieldName(final int index) {
        if (index < super._ln_getFieldCount()) {
            return super._ln_getFieldName(index);
        }
        switch (index - super._ln_getFieldCount()) {
            case 0:
                return "journal";
            case 1:
                return "rootFolder";
            case 2:
                return "historicalRateJournalHandlers";
            case 3:
                return "bookedHistoricalValuesCache";

        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * None of the four local fields is swapped.
     */
    @Override
    public boolean _ln_isSwappedField(final int index) {
        if (index < super._ln_getFieldCount()) {
            return super._ln_isSwappedField(index);
        }
        switch (index - super._ln_getFieldCount()) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Reads the field's value as seen by the given transaction, through the change manager, at the
     * absolute index superclass count plus offset.
     */
    private Object readField(final int fieldOffset, final Transaction txn) {
        return this._ln_getChangeManager(txn).getFieldValue(this,
            super._ln_getFieldCount() + fieldOffset, txn);
    }

    /**
     * Writes through the change manager so the change belongs to the given transaction rather than
     * going straight into the Java field.
     */
    private void writeField(final Object aValue, final int fieldOffset, final Transaction txn) {
        this._ln_getChangeManager(txn).setFieldValue(this, super._ln_getFieldCount() + fieldOffset,
            aValue, txn);
    }

    /**
     * Reads swapped data held by the transaction at the same absolute index.
     */
    private Object readSwapField(final int fieldOffset, final Transaction txn) {
        return txn.readSwapData(this, super._ln_getFieldCount() + fieldOffset);
    }

    /**
     * The value is cast to Data, so only Data values can be stored this way.
     */
    private void writeSwapField(final Object aValue, final int fieldOffset,
            final Transaction txn) {
        txn.writeSwapData(this, super._ln_getFieldCount() + fieldOffset, (Data)aValue);
    }

}
