/*
 * Keeps booking entries findable by several keys and answers lookups on them through static
 * methods. Each key has its own kind of manager object: business event, financial area, bookable
 * account, valuation level delta, legal entity partner item, transaction currency and transaction
 * type. These managers live in indexes reached through SummaIndexManager.current().
 * addBookingEntry registers an entry with every manager that applies, creating managers as needed,
 * and removeBookingEntry reverses that. Query methods look up a manager and fall back to an empty
 * iterator when the index has none. EntryIterator and BookingEntryFilterIterator narrow those
 * results lazily, one entry at a time.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.BookingEntryOptimizationDetailHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.modelutil.BusinessEventManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.txn.Transaction;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static methods and two nested iterators; all shared state lives in the
 * SummaIndexManager indexes, not in this class.
 */
public class EntryManager {

    /**
     * Throws rather than staying empty, so even a reflective call cannot create an instance.
     */
    private EntryManager() {
        throw new UnsupportedOperationException("snh");
    }

    /**
     *
     * @param businessEvent the business event the entries of which should be returned
     * @return a unmodifiable iterator of {@link BookingEntry}
     */
    public static Iterator<BookingEntry> getEntries(BusinessEvent businessEvent, Account account) {
        Iterator<BookingEntry> result;
        // An event that the business-event index does not know yields an empty iterator instead of
        // null, so callers can loop without a null check.
        final BusinessEventEntryManager manager = getBusinessEventEntryManager(businessEvent);
        if (manager == null) {
            result = IteratorUtil.getEmptyIterator();
        }
        else {
            // The manager does the per-account narrowing itself; this method only adds the
            // missing-manager fallback.
            result = manager.getEntries(account);
        }
        return result;
    }

    /**
     *
     * @param businessEvent the business event the entries of which should be returned
     * @return a unmodifiable iterator of {@link BookingEntry}
     */
    public static Iterator<BookingEntry> getEntries(BusinessEvent businessEvent) {
        Iterator<BookingEntry> result;
        // Same fallback as the account variant, but returns every booked entry of the event.
        final BusinessEventEntryManager manager = getBusinessEventEntryManager(businessEvent);
        if (manager == null) {
            result = IteratorUtil.getEmptyIterator();
        }
        else {
            result = manager.getEntries();
        }
        return result;
    }

    public static Set<TransactionCurrency> getBookedTransactionCurrencies(FinancialArea financialArea) {
        // A FinancialArea is passed where the ProfitCenter overload is expected, with the flag
        // false, and the lazy result is collected into a set.
        return IteratorUtil.buildSet(getBookedTransactionCurrencies(financialArea, false));
    }

    public static Iterator<TransactionCurrency> getBookedTransactionCurrencies(ProfitCenter profitCenter, boolean includeFC) {
        Iterator<TransactionCurrency> result;
        // Currencies are tracked per financial area, so the profit center's area picks the manager
        // and the profit center itself narrows the result; profitCenter must be non-null because
        // getFinancialArea is called on it first.
        TransactionCurrencyEntryManager manager = getTransactionCurrencyEntryManager(profitCenter.getFinancialArea());
        if (manager == null) {
            result = Collections.emptyIterator();
        }
        else {
            result = manager.getTransactionCurrencies(profitCenter, includeFC);
        }
        return result;
    }

    /**
     * Builds a union over every financial area that has a currency manager; the HashSet merges a
     * currency booked in several areas into one element.
     */
    public static Set<TransactionCurrency> getBookedTransactionCurrencies(boolean onlyLC) {
        Set<TransactionCurrency> result = new HashSet<TransactionCurrency>();
        Iterator<TransactionCurrencyEntryManager> managerIter =
            SummaIndexManager.current().getTransactionCurrencyEntryManagerIndex().getAllElements();
        while (managerIter.hasNext()) {
            TransactionCurrencyEntryManager manager = managerIter.next();
            // Each manager is asked about its own financial area as a whole, and the flag is
            // passed on unchanged as the second argument.
            result.addAll(IteratorUtil.buildSet(manager.getTransactionCurrencies(manager.getFinancialArea(), onlyLC)));
        }
        return result;
    }

    /**
     * Uses the same lookup and fallback as getEntries, but calls the manager's variant that also
     * yields entries without bookings.
     */
    public static Iterator<BookingEntry> getEntriesIncludingNoBookings(BusinessEvent businessEvent) {
        Iterator<BookingEntry> result;
        final BusinessEventEntryManager manager = getBusinessEventEntryManager(businessEvent);
        if (manager == null) {
            result = IteratorUtil.getEmptyIterator();
        }
        else {
            result = manager.getEntriesIncludingNoBookings();
        }
        return result;
    }

    public static Iterator<BookingEntry> getEntries(BusinessEvent businessEvent,
        final ProfitCenter profitCenter) {
        // Filters lazily through BookingEntryFilterIterator, so entries are only tested as the
        // caller advances.
        return getEntries(businessEvent, new BookingEntryFilter() {
            @Override
            public boolean isValid(BookingEntry bookingEntry) {
                return bookingEntry.getProfitCenter().equals(profitCenter);
            }
        });
    }

    /**
     *
     * @param businessEvent  {@link BusinessEvent}
     * @param profitCenter {@link ProfitCenter}
     * @return unmodifiable, lazy {@link Iterator} of {@link BookingEntry}
     */
    public static Iterator<BookingEntry> getEntriesIncludingNoBookings(BusinessEvent businessEvent,
        final ProfitCenter profitCenter) {
        // Compares with Util.equals on the entry side, unlike the getEntries counterpart above,
        // and draws from the including-no-bookings source.
        BookingEntryFilter filter = new BookingEntryFilter() {
            public boolean isValid(BookingEntry bookingEntry) {
                return Util.equals(bookingEntry.getProfitCenter(), profitCenter);
            }
        };
        return new BookingEntryFilterIterator(getEntriesIncludingNoBookings(businessEvent), filter);
    }

    public static Iterator<BookingEntry> getEntries(BusinessEvent businessEvent,
        BookingEntryFilter filter) {
        // No copy is made: the filter runs against the manager's iterator while the caller walks
        // it.
        return new BookingEntryFilterIterator(getEntries(businessEvent), filter);
    }

    /**
     *
     * @param account the account
     * @return returns lazy iterator of all entries on all timeLevels for the given account
     */
    public static Iterator<BookingEntry> getEntries(Account account) {
        // Goes from the account to its business events, then from each event to the entries booked
        // on this account.
        return new EntryIterator(account);
    }

    /**
     *
     * @param account the account
     * @param timeLevel the timeLevel
     * @return returns lazy iterator of all entries on the given timeLevel for the given account
     */
    public static Iterator<BookingEntry> getEntries(Account account, TimeLevel timeLevel) {
        // Narrows the account's business events to one time level before expanding them into
        // entries.
        return new EntryIterator(account, timeLevel);
    }

    public static Iterator<BookingEntry> getEntries(Account account, TimeLevel timeLevel,
        FinancialArea financialArea) {
        // Narrows the account's business events by both time level and financial area before
        // expanding them.
        return new EntryIterator(account, timeLevel, financialArea);
    }

    /**
     *
     * @param account the account
     * @param timeLevel the timeLevel
     * @param profitCenters for entries in these profit centers
     * @param valuationLevel  for entries with this valuation level
     * @param legalEntity for entries where this unit is the counterpart
     * @param period for entries in the given timePeriod. It can be null and then every day is considered.
     * @param transactionCurrency for entries with this transaction currency or null
     * @return iterator of BookingEntries matching the given criteria.
     */
    public static Iterator<BookingEntry> getEntries(Account account, Set<? extends ProfitCenter> profitCenters,
        TimeLevel timeLevel, @Nullable ValuationLevel valuationLevel, @NotNull LegalEntityPartner legalEntity,
        @Nullable Period period, @Nullable TransactionCurrency transactionCurrency) {
        // Passes exactValMatch as false, so a ValuationLevelGroup given here makes EntryIterator
        // drop every entry; a single valuation level is matched by equals as usual.
        return getEntries(
                account, profitCenters, timeLevel, valuationLevel, legalEntity, period, transactionCurrency, false);
    }
      /**
     *
     * @param account the account
     * @param timeLevel the timeLevel
     * @param profitCenters for entries in these profit centers
     * @param valuationLevel  for entries with this valuation level
     * @param legalEntityPartner for entries where this unit is the counterpart
     * @param period for entries in the given timePeriod. It can be null and then every day is considered.
     * @param transactionCurrency for entries with this transaction currency or null
     * @param exactValMatch if the valuation level is a group: true for entries whose valuation level the group
     * contains, false for no entries
     * @return iterator of BookingEntries matching the given criteria.
     */
    public static Iterator<BookingEntry> getEntries(Account account, Set<? extends ProfitCenter> profitCenters,
        TimeLevel timeLevel, @Nullable ValuationLevel valuationLevel, @NotNull final LegalEntityPartner legalEntityPartner,
        @Nullable Period period, @Nullable TransactionCurrency transactionCurrency, boolean exactValMatch) {

        // EntryIterator applies profit center, valuation level, period and currency filters; the
        // legal entity partner check is layered on top as a second lazy filter.
        Iterator<BookingEntry> entryIterator =
                    new EntryIterator(account, timeLevel, profitCenters, valuationLevel, period, transactionCurrency, exactValMatch);
        Iterator<BookingEntry> filterIterator = new IteratorUtil.FilterIterator<BookingEntry>(entryIterator) {
                @Override
                public boolean accept(BookingEntry entry) {
                    // equalsOrContains lets a partner that groups several items accept entries
                    // booked on any of them; legalEntityPartner must be non-null because it is
                    // dereferenced for every entry.
                    return legalEntityPartner.equalsOrContains(entry.getLegalEntityPartnerItem());
                }
            };
        return filterIterator;
    }

    /**
     *
     * @param timeLevel the timeLevel
     * @param financialArea the financialArea
     * @return lazy iterator over all booking entries from any account for the timeLevel and FinancialArea.
     */
    public static Iterator<BookingEntry> getEntries(TimeLevel timeLevel, FinancialArea financialArea) {
        // With no account set, EntryIterator takes every entry of each business event of the time
        // level and area, from all accounts.
        return new EntryIterator(timeLevel, financialArea);
    }

    public static Iterator<BookingEntry> getEntries(TimeLevel timeLevel, FinancialArea financialArea,
        BookingEntryFilter filter) {
        // Same source as the unfiltered variant, with the caller's predicate applied per entry.
        return new BookingEntryFilterIterator(new EntryIterator(timeLevel, financialArea), filter);
    }

    /**
     *
     * @param timeLevel the timeLevel
     * @return lazy iterator over all booking entries from any account for the timeLevel.
     */
    public static Iterator<BookingEntry> getEntries(TimeLevel timeLevel) {
        // Walks every business event of the time level across all financial areas, so this can
        // touch a large number of entries.
        return new EntryIterator(timeLevel);
    }

    public static Iterator<BusinessEvent> getBusinessEvents(Account account) {
        Iterator<BusinessEvent> result;
        // Only bookable accounts ever get a manager (addBookingEntry casts to BookableAccount), so
        // any other account type answers empty without a lookup.
        if (account instanceof BookableAccount) {
            final AccountBusinessEventManager manager = getAccountBusinessEventManager((BookableAccount)account);
            if (manager == null) {
                result = IteratorUtil.getEmptyIterator();
            }
            else {
                result = manager.getBusinessEvents();
            }
        }
        else {
            result = IteratorUtil.getEmptyIterator();
        }
        return result;
    }

    public static Iterator<BusinessEvent> getBusinessEvents(Account account, TimeLevel timeLevel) {
        Iterator<BusinessEvent> result;
        if (account instanceof BookableAccount) {
            // The account manager itself performs the time-level narrowing.
            final AccountBusinessEventManager manager = getAccountBusinessEventManager((BookableAccount)account);
            if (manager == null) {
                result = IteratorUtil.getEmptyIterator();
            }
            else {
                result = manager.getBusinessEvents(timeLevel);
            }
        }
        else {
            result = IteratorUtil.getEmptyIterator();
        }
        return result;
    }

    public static Iterator<BusinessEvent> getBusinessEvents(Account account, TimeLevel timeLevel,
        FinancialArea financialArea) {
        Iterator<BusinessEvent> result;
        if (account instanceof BookableAccount) {
            // The account manager itself narrows by time level and financial area; EntryIterator
            // relies on this when it builds one iterator per area.
            final AccountBusinessEventManager manager = getAccountBusinessEventManager((BookableAccount)account);
            if (manager == null) {
                result = IteratorUtil.getEmptyIterator();
            }
            else {
                result = manager.getBusinessEvents(timeLevel, financialArea);
            }
        }
        else {
            result = IteratorUtil.getEmptyIterator();
        }
        return result;
    }

    public static Iterator<BusinessEvent> getBusinessEvents(Account account,
        Class businessEventClass) {
        Iterator<BusinessEvent> result;
        if (account instanceof BookableAccount) {
            // The class argument is raw and is handed to the manager unchecked.
            final AccountBusinessEventManager manager = getAccountBusinessEventManager((BookableAccount)account);
            if (manager == null) {
                result = IteratorUtil.getEmptyIterator();
            }
            else {
                result = manager.getBusinessEvents(businessEventClass);
            }
        }
        else {
            result = IteratorUtil.getEmptyIterator();
        }
        return result;
    }

    public static Iterator<BusinessEvent> getBusinessEvents(Account account, TimeLevel timeLevel,
        Class businessEventClass) {
        Iterator<BusinessEvent> result;
        if (account instanceof BookableAccount) {
            final AccountBusinessEventManager manager = getAccountBusinessEventManager((BookableAccount)account);
            if (manager == null) {
                result = IteratorUtil.getEmptyIterator();
            }
            else {
                result = manager.getBusinessEvents(timeLevel, businessEventClass);
            }
        }
        else {
            result = IteratorUtil.getEmptyIterator();
        }
        return result;
    }

    public static Iterator<BusinessEvent> getBusinessEvents(ValuationLevelDelta valuationLevelDelta) {
        Iterator<BusinessEvent> result;
        // The valuation index can hold several managers per key, and only the first is used; see
        // getValuationLevelBusinessEventManager.
        final ValuationLevelBusinessEventManager manager =
                getValuationLevelBusinessEventManager(valuationLevelDelta);
        if (manager == null) {
            result = IteratorUtil.getEmptyIterator();
        }
        else {
            result = manager.getBusinessEvents();
        }
        return result;
    }

    /**
     * Drains the whole iterator and builds display blocks that explain which bookings still depend
     * on something. The result holds, in this order, an optional message paragraph plus a booking
     * list, then an optional message paragraph plus a time-level list. Empty input gives an empty
     * list.
     */
    public static List<MediaBlock> createDependencyNotKillableListForBusinessEvents(Iterator<BusinessEvent> dependentBookings) {
        List<MediaBlock> result = new ArrayList<MediaBlock>();

        // At most this many bookings are listed by name; the rest are summed up in one extra
        // bullet.
        int MAX_ENTRIES = 10;
        ListBlock bookingListBlock = new ListBlock(false);
        ListBlock timeLevelListBlock = new ListBlock(false);
        // Counts every non-synchronizer booking, including those past the display limit, so the
        // plural choice and the remainder count use the full total.
        int index = 0;
        // A set, so several synchronizer events on the same time level produce a single link.
        Set<TimeLevel> dayTimeLevels = new HashSet<TimeLevel>();
        while (dependentBookings.hasNext()) {
            BusinessEvent booking = dependentBookings.next();
            // Synchronizer events are not listed as bookings; only their time level is kept, for
            // the second section, and they do not raise the count.
            if (booking instanceof PlanningStartValueSynchronizer) {
                dayTimeLevels.add(booking.getTimeLevel());
                continue;
            }
            if (index < MAX_ENTRIES) {
                // Each listed booking becomes a hyperlink built from its object ID, labelled with
                // its formatted name.
                HyperlinkContent bookingLink = new HyperlinkContent(
                    booking.getFormattedName(),
                    InternalURL.create(booking.getObjectID()).toString());
                bookingListBlock.addBullet(new ListBulletBlock(new ParagraphBlock(bookingLink)));
            }
            index++;
        }

        // True exactly when at least one non-synchronizer booking was seen, because the first ten
        // are always added.
        if (bookingListBlock.getChildCount() > 0) {
        	UIText msg = null;
        	// Picks the plural or singular heading from the full count, not from the number of
        	// visible bullets.
        	if (index > 1) {
        		msg = UIText.DE("Es bestehen noch folgende abh\u00e4ngige Buchungen:");
        	} else {
        		msg = UIText.DE("Es besteht noch folgende abh\u00e4ngige Buchung:");
        	}
        	result.add(new ParagraphBlock(new TextContent((Data) msg)));
        	// Example: 13 bookings give 10 linked bullets and then one bullet saying 3 more; with
        	// exactly 10 there is no extra bullet.
        	if (index > MAX_ENTRIES) {
        		UIText moreMsg = UIText.textDE("%1 weitere...").param("%1", Math.abs(index - MAX_ENTRIES)).build();
	            ListBulletBlock moreBullet = new ListBulletBlock(new ParagraphBlock(new TextContent(moreMsg)));
	            bookingListBlock.addBullet(moreBullet);
        	}
            result.add(bookingListBlock);
        }

        if (!dayTimeLevels.isEmpty()) {
            // Iteration order of the HashSet decides the order of the time-level links, so it is
            // not stable between runs.
            for (TimeLevel tl : dayTimeLevels) {
                HyperlinkContent timeLevelLink = new HyperlinkContent(
                    tl.getModelLocaleName(),
                    InternalURL.create(tl.getObjectID()).toString());
                timeLevelListBlock.addBullet(new ListBulletBlock(new ParagraphBlock(timeLevelLink)));
            }

            UIText timeLevelTexts;
            // The child count here equals the number of distinct time levels, since one bullet is
            // added per set element.
            if (timeLevelListBlock.getChildCount() > 1) {
                timeLevelTexts = UIText.DE("Folgende Datenebenen sind nicht synchronisiert. " +
                	"Bitte synchronisieren Sie diese Datenebenen zuerst.");
            } else {
                // 1 Element
                timeLevelTexts = UIText.DE("Folgende Datenebene ist nicht synchronisiert. " +
           			"Bitte synchronisieren Sie diese Datenebene zuerst.");
            }
            result.add(new ParagraphBlock(new TextContent((Data) timeLevelTexts)));
            result.add(timeLevelListBlock);
        }
        return result;
    }

    /**
     * Lookup is by transaction type, which must be non-null because of the assertion in
     * getTransactionTypeBusinessEventManager.
     */
    public static Iterator<BusinessEvent> getBusinessEvents(TransactionType type) {
        Iterator<BusinessEvent> result;
        final TransactionTypeBusinessEventManager manager = getTransactionTypeBusinessEventManager(type);
        if (manager == null) {
            result = IteratorUtil.getEmptyIterator();
        }
        else {
            result = manager.getBusinessEvents();
        }
        return result;
    }

    public static Iterator<BusinessEvent> getBusinessEvents(
    		LegalEntityPartnerItem legalEntityPartnerItem)
	{
        Iterator<BusinessEvent> result;
        // Read-only lookup; an item that has never had entries added has no manager and gives an
        // empty result.
        LegalEntityPartnerBusinessEventManager manager =
                getLegalEntityPartnerBusinessEventManager(legalEntityPartnerItem);
        if (manager == null) {
            result = IteratorUtil.getEmptyIterator();
        }
        else {
            result = manager.getBusinessEvents();
        }
        return result;
	}

    public static Iterator<BusinessEvent> getBusinessEvents(
    		TransactionCurrency trxCurrency)
	{
        Iterator<BusinessEvent> result;
        // Read-only lookup keyed by transaction currency, with the usual empty fallback.
        final TransactionCurrencyBusinessEventManager manager =
                getTransactionCurrencyBusinessEventManager(trxCurrency);
        if (manager == null) {
            result = IteratorUtil.getEmptyIterator();
        }
        else {
            result = manager.getBusinessEvents();
        }
        return result;
	}

    public static Iterator<Account> getAccounts(
    		LegalEntityPartnerItem legalEntityPartnerItem)
    {
        Iterator<Account> result;
        // Uses the same partner manager as getBusinessEvents, but asks it for the accounts instead
        // of the events.
        LegalEntityPartnerBusinessEventManager manager =
        		getLegalEntityPartnerBusinessEventManager(
        				legalEntityPartnerItem);
        if (manager == null) {
            result = IteratorUtil.getEmptyIterator();
        }
        else {
            result = manager.getAccounts();
        }
        return result;
    }

    /**
    *
    * @param account the account
    * @return returns iterator of the journals booked on the given account
    */
   public static Iterator<Journal> getBookedJournals(Account account) {
       Iterator<Journal> result;
       // Same bookable-account rule as getBusinessEvents: other account types and accounts without
       // a manager yield no journals.
       if (account instanceof BookableAccount) {
           final AccountBusinessEventManager manager = getAccountBusinessEventManager((BookableAccount)account);
           if (manager == null) {
               result = IteratorUtil.getEmptyIterator();
           }
           else {
               result = manager.getBookedJournals();
           }
       }
       else {
           result = IteratorUtil.getEmptyIterator();
       }
       return result;
   }

    /**
     * Registers a new entry with every index that applies. The business event, financial area and
     * account indexes are mandatory, and their managers are created on demand. The valuation,
     * partner, currency and type indexes are filled only when the entry has that attribute. The
     * entry must have a business event, and any account must be a BookableAccount, or the cast
     * fails with a ClassCastException.
     */
    static void addBookingEntry(BookingEntry entry) {
        
        // In optimierten PCs ist es erforderlich, die Buchungen zu kennen
        ProfitCenter pc = entry.getProfitCenter();
        // instanceof is false for null, so entries without a profit center skip the notification
        // without a separate null check.
        if (pc instanceof AbstractConsolidatableElement) {
            AbstractConsolidatableElement abstractConsolidatableElement = (AbstractConsolidatableElement)pc;
            abstractConsolidatableElement.handleRequired(
                BookingEntryOptimizationDetailHandler.OptimizationReason.BOOKING_ENTRY_CREATED, entry,
                abstractConsolidatableElement);
        }

        // getOrCreate is used on each path here, so the first entry for a key sets up its manager;
        // the read-only getters elsewhere never create one.
        getOrCreateBusinessEventEntryManager(entry.getBusinessEvent()).addEntry(entry);
        // Records the currency under the entry's profit center within the event's financial area;
        // this is what the getBookedTransactionCurrencies methods read back.
        getOrCreateTransactionCurrencyEntryManager(entry.getBusinessEvent().getFinancialArea()).addTransactionCurrency(
            entry.getProfitCenter(), entry.getTransactionCurrency());
        if (entry.getAccount() != null) {
            // The cast means that only entries on bookable accounts may be added.
            getOrCreateAccountBusinessEventManager((BookableAccount)entry.getAccount()).addEntry(entry);
        }
        if (entry.getValuationLevel() != null) {
            getOrCreateValuationLevelBusinessEventManager(entry.getValuationLevel()).addEntry(entry);
        }
        if (entry.getLegalEntityPartnerItem() != null) {
            getOrCreateLegalEntityPartnerBusinessEventManager(
            		entry.getLegalEntityPartnerItem()).addEntry(entry);
        }
        if (entry.getTransactionCurrency() != null) {
            getOrCreateTransactionCurrencyBusinessEventManager(
            		entry.getTransactionCurrency()).addEntry(entry);
        }
        if (entry.getTransactionType() != null) {
            getOrCreateTransactionTypeBusinessEventManager(
            		entry.getTransactionType()).addEntry(entry);
        }
    }

    /**
     * Undoes addBookingEntry for one entry. The business event, currency and account managers are
     * dereferenced without a null check, so the entry is expected to have been added before. The
     * four optional managers are each checked for null and skipped if missing.
     */
    static void removeBookingEntry(BookingEntry entry) {
        
        // In optimierten PCs ist es erforderlich, die Buchungen zu kennen
        ProfitCenter pc = entry.getProfitCenter();
        if (pc != null && pc instanceof AbstractConsolidatableElement) {
            AbstractConsolidatableElement abstractConsolidatableElement = (AbstractConsolidatableElement)pc;
            // The notification goes through the entry's profit center, with the cast element as
            // the handler argument, mirroring the BOOKING_ENTRY_CREATED call in addBookingEntry.
            entry.getProfitCenter().handleRequired(
                BookingEntryOptimizationDetailHandler.OptimizationReason.BOOKING_ENTRY_DELETED, entry,
                abstractConsolidatableElement);
        }
        
        // cancelEntry is this manager's removal call; the other managers use removeEntry.
        getBusinessEventEntryManager(entry.getBusinessEvent()).cancelEntry(entry);
        // Called with the same profit center and currency pair that addBookingEntry recorded, so
        // the manager can reverse that record.
        getTransactionCurrencyEntryManager(entry.getBusinessEvent().getFinancialArea()).removeTransactionCurrency(
            entry.getProfitCenter(), entry.getTransactionCurrency());
        if (entry.getAccount() != null) {
            getAccountBusinessEventManager((BookableAccount)entry.getAccount()).removeEntry(entry);
        }
        if (entry.getValuationLevel() != null) {
            ValuationLevelBusinessEventManager manager = getValuationLevelBusinessEventManager(entry.getValuationLevel());
            if (manager != null) {
                manager.removeEntry(entry);
            }
        }
        if (entry.getLegalEntityPartnerItem() != null) {
            LegalEntityPartnerBusinessEventManager manager =
            		getLegalEntityPartnerBusinessEventManager(entry.getLegalEntityPartnerItem());
            if (manager != null) {
                manager.removeEntry(entry);
            }
        }
        if (entry.getTransactionCurrency() != null) {
            TransactionCurrencyBusinessEventManager manager =
            		getTransactionCurrencyBusinessEventManager(entry.getTransactionCurrency());
            if (manager != null) {
                manager.removeEntry(entry);
            }
        }
        if (entry.getTransactionType() != null) {
            TransactionTypeBusinessEventManager manager =
            		getTransactionTypeBusinessEventManager(entry.getTransactionType());
            if (manager != null) {
                manager.removeEntry(entry);
            }
        }
    }

    /**
     * Keeps the manager's own iterator when filter is null, rather than wrapping it with a
     * pass-through filter.
     */
    @SuppressWarnings("unused")
    static Iterator<BookingEntry> getFilteredEntriesIncludingNoBookings(BusinessEvent businessEvent,
        BookingEntryFilter filter) {
        Iterator<BookingEntry> result;
        final BusinessEventEntryManager manager = getBusinessEventEntryManager(businessEvent);
        if (manager == null) {
            // The raw EMPTY_ITERATOR constant is used here instead of getEmptyIterator, so the
            // result is assigned without a type argument.
            result = IteratorUtil.EMPTY_ITERATOR;
        }
        else if (filter != null) {
            result = new BookingEntryFilterIterator(manager.getEntriesIncludingNoBookings(), filter);
        }
        else {
            result = manager.getEntriesIncludingNoBookings();
        }
        return result;
    }

    private static BusinessEventEntryManager getBusinessEventEntryManager(BusinessEvent businessEvent) {
        // Single-valued index keyed by business event; returns null when no manager is registered.
        return (BusinessEventEntryManager)SummaIndexManager.current().getBusinessEventEntryManagerIndex().getElement(
            businessEvent);
    }

    /**
     * Checks first and only builds a new manager on a miss, so a normal lookup allocates nothing.
     */
    private static BusinessEventEntryManager getOrCreateBusinessEventEntryManager(BusinessEvent businessEvent) {
        BusinessEventEntryManager manager =
            (BusinessEventEntryManager)SummaIndexManager.current().getBusinessEventEntryManagerIndex().getElement(
                businessEvent);
        if (manager == null) {
            manager = new BusinessEventEntryManager(businessEvent);
            // The value returned by getOrAdd is kept rather than the freshly built object, so
            // callers end up with the instance the index holds.
            manager = (BusinessEventEntryManager)SummaIndexManager.current().getBusinessEventEntryManagerIndex().getOrAdd(
                manager);
        }
        return manager;
    }

    private static TransactionCurrencyEntryManager getTransactionCurrencyEntryManager(
        FinancialArea financialArea) {
        // Keyed by financial area: one currency manager covers every profit center in that area.
        return (TransactionCurrencyEntryManager)SummaIndexManager.current().getTransactionCurrencyEntryManagerIndex().getElement(
            financialArea);
    }

    private static TransactionCurrencyEntryManager getOrCreateTransactionCurrencyEntryManager(
        FinancialArea financialArea) {
        TransactionCurrencyEntryManager manager =
            (TransactionCurrencyEntryManager)SummaIndexManager.current().getTransactionCurrencyEntryManagerIndex().getElement(
                financialArea);
        if (manager == null) {
            // Same check-then-getOrAdd pattern as for business events, keeping what the index
            // returns.
            manager = (TransactionCurrencyEntryManager)SummaIndexManager.current().getTransactionCurrencyEntryManagerIndex().getOrAdd(
                new TransactionCurrencyEntryManager(financialArea));
        }
        return manager;
    }

    private static AccountBusinessEventManager getAccountBusinessEventManager(BookableAccount account) {
        // Keyed by bookable account; the returned manager serves both business event and journal
        // queries for that account.
        return ((AccountBusinessEventManager)SummaIndexManager.current().getAccountManagerIndex().getElement(account));
    }

    private static AccountBusinessEventManager getOrCreateAccountBusinessEventManager(BookableAccount account) {
        AccountBusinessEventManager manager =
            ((AccountBusinessEventManager)SummaIndexManager.current().getAccountManagerIndex().getElement(account));
        if (manager == null) {
            // Created only from addBookingEntry, which means an account has a manager only after
            // its first entry.
            manager = (AccountBusinessEventManager)SummaIndexManager.current().getAccountManagerIndex().getOrAdd(
                new AccountBusinessEventManager(account));
        }
        return manager;
    }

    /**
     * The valuation index returns an iterator of managers for a key; only the first is taken, and
     * an empty iterator yields null.
     */
    private static ValuationLevelBusinessEventManager getValuationLevelBusinessEventManager(
        ValuationLevelDelta valuationLevelDelta) {
        ValuationLevelBusinessEventManager manager = null;
        Iterator<ValuationLevelBusinessEventManager> managers =
            SummaIndexManager.current().getValuationLevelBusinessEventManagerIndex().getElements(valuationLevelDelta);
        if (managers.hasNext()) {
            manager = managers.next();
        }
        return manager;
    }

    private static ValuationLevelBusinessEventManager getOrCreateValuationLevelBusinessEventManager(
        ValuationLevelDelta valuationLevelDelta) {
        Iterator<ValuationLevelBusinessEventManager> managers =
            SummaIndexManager.current().getValuationLevelBusinessEventManagerIndex().getElements(valuationLevelDelta);
        // Reuses the first existing manager for the delta and creates one only when none is
        // indexed.
        if (managers.hasNext()) {
            return managers.next();
        }
        else {
            ValuationLevelBusinessEventManager manager = new ValuationLevelBusinessEventManager(
                valuationLevelDelta);
            return (ValuationLevelBusinessEventManager)SummaIndexManager.current().getValuationLevelBusinessEventManagerIndex().getOrAdd(manager);
        }
    }

    /**
     * Multi-valued lookup like the valuation one: the first manager for the item, or null.
     */
    private static LegalEntityPartnerBusinessEventManager getLegalEntityPartnerBusinessEventManager(
    		LegalEntityPartnerItem legalEntityPartnerItem) {
    	LegalEntityPartnerBusinessEventManager manager = null;
        Iterator<LegalEntityPartnerBusinessEventManager> managers =
            SummaIndexManager.current().getLegalEntityPartnerBusinessEventManagerIndex().getElements(
            		legalEntityPartnerItem);
        if (managers.hasNext()) {
            manager = managers.next();
        }
        return manager;
    }

    /**
     * Multi-valued lookup keyed by transaction currency: the first manager, or null.
     */
    private static TransactionCurrencyBusinessEventManager getTransactionCurrencyBusinessEventManager(
    		TransactionCurrency trxCurrency) {
    	TransactionCurrencyBusinessEventManager manager = null;
        Iterator<TransactionCurrencyBusinessEventManager> managers =
            SummaIndexManager.current().getTransactionCurrencyBusinessEventManagerIndex().getElements(
            		trxCurrency);
        if (managers.hasNext()) {
            manager = managers.next();
        }
        return manager;
    }

    /**
     * Create-on-miss variant for partner items, used only while adding entries.
     */
    private static LegalEntityPartnerBusinessEventManager getOrCreateLegalEntityPartnerBusinessEventManager(
    		LegalEntityPartnerItem legalEntityPartnerItem) {
        Iterator<LegalEntityPartnerBusinessEventManager> managers =
            SummaIndexManager.current().getLegalEntityPartnerBusinessEventManagerIndex().getElements(
            		legalEntityPartnerItem);
        if (managers.hasNext()) {
            return managers.next();
        }
        else {
        	LegalEntityPartnerBusinessEventManager manager =
        		new LegalEntityPartnerBusinessEventManager(
        				legalEntityPartnerItem);
            return (LegalEntityPartnerBusinessEventManager)SummaIndexManager.current().getLegalEntityPartnerBusinessEventManagerIndex().getOrAdd(manager);
        }
    }

    /**
     * Create-on-miss variant for transaction currencies, used only while adding entries.
     */
    private static TransactionCurrencyBusinessEventManager getOrCreateTransactionCurrencyBusinessEventManager(
    		TransactionCurrency trxCurrency) {
        Iterator<TransactionCurrencyBusinessEventManager> managers =
            SummaIndexManager.current().getTransactionCurrencyBusinessEventManagerIndex().getElements(
            		trxCurrency);
        if (managers.hasNext()) {
            return managers.next();
        }
        else {
        	TransactionCurrencyBusinessEventManager manager =
        		new TransactionCurrencyBusinessEventManager(
        				trxCurrency);
            return (TransactionCurrencyBusinessEventManager)SummaIndexManager.current().getTransactionCurrencyBusinessEventManagerIndex().getOrAdd(manager);
        }
    }

    private static TransactionTypeBusinessEventManager getTransactionTypeBusinessEventManager(
    		TransactionType type) {
    	
    	// The assertion is checked only when the JVM runs with assertions enabled; otherwise a
    	// null type goes on to the index lookup.
    	assert type != null : "TransactionType is null!";
    	
    	TransactionTypeBusinessEventManager manager = null;
        Iterator<TransactionTypeBusinessEventManager> managers =
            SummaIndexManager.current().getTransactionTypeBusinessEventManagerIndex().getElements(type);
        if (managers.hasNext()) {
            manager = managers.next();
        }
        return manager;
    }

    /**
     * Create-on-miss variant for transaction types; the add path checks the type for null before
     * calling it.
     */
    private static TransactionTypeBusinessEventManager getOrCreateTransactionTypeBusinessEventManager(
    		TransactionType type) {
    	
    	assert type != null : "TransactionType is null!";
    		
        Iterator<TransactionTypeBusinessEventManager> managers =
            SummaIndexManager.current().getTransactionTypeBusinessEventManagerIndex().getElements(type);
        if (managers.hasNext()) {
            return managers.next();
        }
        else {
        	TransactionTypeBusinessEventManager manager =
        		new TransactionTypeBusinessEventManager(type);
            return (TransactionTypeBusinessEventManager)SummaIndexManager.current().getTransactionTypeBusinessEventManagerIndex().getOrAdd(manager);
        }
    }

    /**
     * Walks business events in an outer loop and each event's entries in an inner loop. It holds
     * one entry of look-ahead that has already passed every active filter. A filter field left
     * null by the chosen constructor means that filter is off. Iteration is lazy and single-pass.
     */
    private static class EntryIterator implements Iterator<BookingEntry> {

        /**
         * When null, every entry of each event is taken regardless of account.
         */
        private Account account;

        /**
         * Distinct financial areas of the requested profit centers; set only by the profit-center
         * constructor, and events from other areas are skipped.
         */
        private Set<FinancialArea> financialAreas;

        /**
         * Expanded set of profit centers an entry may be booked on, usually bottom-level ones
         * rather than those the caller passed.
         */
        private Set<ProfitCenter> profitCenters;

        private ValuationLevel valuationLevel;

        private Period period;

        private TransactionCurrency transactionCurrency;

        private Iterator<BusinessEvent> businessEvents;

        /**
         * Entries of the current business event; null before the first event is read.
         */
        private Iterator<BookingEntry> entries;

        /**
         * Look-ahead slot: non-null means hasNext has found an entry that next has not yet
         * returned.
         */
        private BookingEntry currentEntry;

        private boolean exactMatch = false;

        /**
         * Maps an entry's valuation level ID to its delta so each ID is resolved once; it is
         * shared through the transaction context.
         */
        private Map<Byte, ValuationLevelDelta> valuationLevelCache;

        EntryIterator(Account account) {
            super();
            this.account = account;
            this.businessEvents = EntryManager.getBusinessEvents(account);
        }

        EntryIterator(Account account, TimeLevel timeLevel) {
            super();
            this.account = account;
            this.businessEvents = EntryManager.getBusinessEvents(account, timeLevel);
        }

        EntryIterator(Account account, TimeLevel timeLevel, FinancialArea financialArea) {
            super();
            this.account = account;
            this.businessEvents = EntryManager.getBusinessEvents(account, timeLevel, financialArea);
        }

        EntryIterator(Account account, TimeLevel timeLevel, Set<? extends ProfitCenter> profitCenters,
            ValuationLevel valuationLevel, Period period) {
            super();
            this.account = account;
            this.valuationLevel = valuationLevel;
            this.period = period;
            // An empty profit-center set means no entries at all, not all entries; financialAreas
            // and profitCenters then stay null, which does no harm because there are no events.
            if (profitCenters.size() == 0) {
                this.businessEvents = IteratorUtil.getEmptyIterator();
            }
            else {
                IteratorUtil.MultipleIterator<BusinessEvent> multipleIterator =
                    new IteratorUtil.MultipleIterator<BusinessEvent>();
                this.financialAreas = new HashSet<FinancialArea>();
                this.profitCenters = new HashSet<ProfitCenter>();
                for (ProfitCenter profitCenter : profitCenters) {
                    FinancialArea financialArea = profitCenter.getFinancialArea();
                    // Opens the account's events for each financial area only once, so two profit
                    // centers in the same area do not produce the same events twice.
                    if (!financialAreas.contains(financialArea)) {
                        multipleIterator.addIterator(getBusinessEvents(account, timeLevel, financialArea));
                        financialAreas.add(financialArea);
                    }
                    Iterator<? extends ProfitCenter> pcIterator;
                    // A financial area expands to all its profit centers and any other profit
                    // center to its bottom-level ones.
                    if (profitCenter instanceof FinancialArea) {
                        pcIterator = ((FinancialArea)profitCenter).getAllProfitCenters();
                    }
                    else {
                        pcIterator = profitCenter.getBottomLevelProfitCenterIterator();
                    }
                    // If expansion yields nothing, the profit center itself is accepted. Example:
                    // A with bottom-level A1 and A2 gives {A1, A2}; B with none gives {B}.
                    if (!pcIterator.hasNext()) {
                        this.profitCenters.add(profitCenter);
                    }
                    while (pcIterator.hasNext()) {
                        ProfitCenter pc = pcIterator.next();
                        this.profitCenters.add(pc);
                    }
                }
                // The per-area iterators are chained, so events arrive area by area.
                this.businessEvents = multipleIterator;
            }
        }

        EntryIterator(Account account, TimeLevel timeLevel, Set<? extends ProfitCenter> profitCenters,
            ValuationLevel valuationLevel, Period period, TransactionCurrency transactionCurrency, boolean exactMatch) {
            // Reuses the profit-center constructor and then sets the two extra filters, which that
            // constructor leaves at null and false.
            this(account, timeLevel, profitCenters, valuationLevel, period);
            this.transactionCurrency = transactionCurrency;
            this.exactMatch = exactMatch;
        }

        EntryIterator(TimeLevel timeLevel, FinancialArea financialArea) {
            super();
            // No account is set, so every entry of each event is taken, from all accounts.
            this.businessEvents = BusinessEventManager.getBusinessEvents(timeLevel, financialArea);
        }

        EntryIterator(TimeLevel timeLevel) {
            super();
            this.businessEvents = BusinessEventManager.getBusinessEvents(timeLevel);
        }

        /**
         * Repeated calls do not advance, because a held look-ahead returns true at once. Each pass
         * either loads the next event's entries or tests one entry, and a rejected entry clears
         * the slot and loops again.
         */
        public boolean hasNext() {
            while (true) {
                if (currentEntry != null) {
                    return true;
                }
                if (entries == null || !entries.hasNext()) {
                    if (!businessEvents.hasNext()) {
                        return false;
                    }
                    BusinessEvent businessEvent = businessEvents.next();
                    // Events outside the requested areas are skipped before any manager lookup.
                    if (financialAreas != null && !financialAreas.contains(businessEvent.getFinancialArea())) {
                        continue;
                    }
                    BusinessEventEntryManager manager = EntryManager.getBusinessEventEntryManager(businessEvent);
                    // An event without an entry manager has no entries and is passed over.
                    if (manager == null) {
                        continue;
                    }
                    if (account != null) {
                        // With an account set, the manager yields only that account's entries of
                        // the event.
                        entries = manager.getEntries(account);
                    }
                    else {
                        entries = manager.getEntries();
                    }
                    continue;
                }
                currentEntry = entries.next();
                if (valuationLevel != null) {
                    if (valuationLevelCache == null) {
                        // Needs an active Transaction when a valuation level filter is used. The
                        // map is fetched from its context with a fresh UnifiedMap as the fallback
                        // and stored back, so later iterators in the same transaction reuse it.
                        final Transaction tx = Transaction.current();
                        valuationLevelCache = (Map<Byte, ValuationLevelDelta>)tx.getContext(EntryIterator.class,
                            "valuationLevelCache", new UnifiedMap<Byte, ValuationLevelDelta>());
                        tx.setContext(EntryIterator.class, "valuationLevelCache", valuationLevelCache);
                    }
                    // Example: a group holding deltas D1 and D2 with exactMatch true keeps an
                    // entry on D1 and drops one on D3; with exactMatch false it drops both.
                    if (valuationLevel instanceof ValuationLevelGroup) {
                        // a group only lets entries pass when exact matching is requested
                        if (!exactMatch || !((ValuationLevelGroup)valuationLevel).containsValuationLevelDelta(
                                valuationLevelCache.computeIfAbsent(
                                currentEntry.getValuationLevelID(), key -> currentEntry.getValuationLevel()))) {
                            currentEntry = null;
                            continue;
                        }
                    }
                    else if (!valuationLevel.equals(
                        valuationLevelCache.computeIfAbsent(
                        currentEntry.getValuationLevelID(), key -> currentEntry.getValuationLevel()))) {
                        currentEntry = null;
                        continue;
                    }
                }
                // The entry's day is converted to a Lisa day before the containment check; a null
                // period accepts every day.
                if (period != null &&
                    !period.contains(LisaTimeUtil.dateToLisaDay(currentEntry.getDay()))) {
                    currentEntry = null;
                    continue;
                }
                // Checks against the expanded set. Example: asking for A that expands to {A1, A2}
                // drops an entry booked directly on A.
                if (profitCenters != null && !profitCenters.contains(currentEntry.getProfitCenter())) {
                    currentEntry = null;
                    continue;
                }
                // A null currency accepts every currency.
                if (transactionCurrency != null &&
                    !transactionCurrency.equals(currentEntry.getTransactionCurrency())) {
                    // No continue is needed here: the loop restarts anyway and either returns true
                    // for a kept entry or fetches the next one.
                    currentEntry = null;
                }
            }
        }

        public BookingEntry next() {
            // hasNext fills the look-ahead slot, and clearing it afterwards lets the following
            // call move on.
            if(!hasNext()) {
                throw new NoSuchElementException();
            }
            BookingEntry result = currentEntry;
            currentEntry = null;
            return result;
        }

        public void remove() {
            // Entries are reached through manager iterators, so removing one this way is not
            // supported.
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Lazily skips entries the filter rejects, using the same one-entry look-ahead as
     * EntryIterator. The filter must be non-null, since it is called for each entry.
     */
    private static class BookingEntryFilterIterator implements Iterator<BookingEntry> {

        private BookingEntryFilter filter;

        private Iterator<BookingEntry> entries;

        /**
         * Holds an entry that already passed the filter; null means the next one still has to be
         * fetched.
         */
        private BookingEntry nextEntry;

        BookingEntryFilterIterator(Iterator<BookingEntry> entiries, BookingEntryFilter filter) {
            super();
            this.filter = filter;
            this.entries = entiries;
        }

        /**
         * Loops until an entry passes or the source runs out; the look-ahead makes repeated calls
         * harmless.
         */
        public boolean hasNext() {
            while (true) {
                if (nextEntry != null) {
                    return true;
                }
                if (!entries.hasNext()) {
                    return false;
                }
                nextEntry = entries.next();
                if (!filter.isValid(nextEntry)) {
                    nextEntry = null;
                }
            }
        }

        public BookingEntry next() {
            // Fills the slot through hasNext, then empties it so the next call tests a new entry.
            if(!hasNext()) {
                throw new NoSuchElementException();
            }
            BookingEntry result = nextEntry;
            nextEntry = null;
            return result;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

}
