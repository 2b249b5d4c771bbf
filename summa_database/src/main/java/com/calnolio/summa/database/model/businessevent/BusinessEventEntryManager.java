/*
 * Indexes a business event's booking entries by account in persistent storage. An account with one
 * entry sits in a single-entry map, and an account with two or more sits in a map of sets.
 * addEntry and cancelEntry move an account between the two maps, and getEntries chains both maps
 * into one iterator that can hide no-booking entries. Field values are read and written by index
 * through the current Transaction's change manager. When the last entry is cancelled, the manager
 * removes itself from the index manager's business event entry manager index.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.account.Account;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import ln.base_data.Data;
import ln.base_util.IteratorUtil;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

/**
 * Manages the {@link BookingEntry}s for a given {@link BusinessEvent}
 */
@Persistent
public class BusinessEventEntryManager extends DefaultPersistentObject implements DefaultObjectGraphMember
{
    /**
     * At most one entry per account; accessed only via readField(entryMapIndex), not directly.
     */
    private PersistentMap<Account, BookingEntry> entryMap;

    /**
     * Each set holds two or more entries; a set that shrinks to one entry is moved back to the
     * single map.
     */
    private PersistentMap<Account, PersistentSet<BookingEntry>> multiEntryMap;

    private BusinessEvent businessEvent;

    /**
     * Requires an active Transaction; the fields are written through writeField so the transaction
     * records them.
     */
    public BusinessEventEntryManager(BusinessEvent be)
    {
        super();
        Transaction txn = Transaction.current();
        // accounts with a single entry
        writeField(new PersistentHashMap<Account, BookingEntry>(), entryMapIndex, txn);
        // accounts with more than one entry
        writeField(new PersistentHashMap<Account, PersistentSet<BookingEntry>>(), multiEntryMapIndex, txn);
        writeField(be, businessEventIndex, txn);
    }

    /**
     * Adds an entry to the business event
     *
     * @param entry
     *            the entry to add
     */
    public void addEntry(BookingEntry entry)
    {
        final Transaction txn = Transaction.current();
        final Account account = entry.getAccount();
        // The multi map is consulted first, because an account listed there has no single-map
        // entry.
        final Set<BookingEntry> multiEntry = ((PersistentMap<Account, PersistentSet<BookingEntry>>) readField(multiEntryMapIndex, txn)).get(account);
        if (multiEntry != null)
        {
            // account is already in multi map, so just add the entry
            multiEntry.add(entry);
        } else
        {
            // There could be an account in the single map
            final BookingEntry oldEntry = ((PersistentMap<Account, BookingEntry>) readField(entryMapIndex, txn)).remove(account);
            // The single-map entry was removed optimistically. If there was none, the new entry
            // goes back in; otherwise both move to the multi map. For example, A then B on one
            // account leaves {A, B} in the multi map, and a third entry C is just added to that
            // set.
            if (oldEntry == null)
            {
                // No old entry, so just add
                ((PersistentMap<Account, BookingEntry>) readField(entryMapIndex, txn)).put(account, entry);
            } else
            {
                // There is an existing entry, so move to multi map
                PersistentSet<BookingEntry> multiEntries = (PersistentSet<BookingEntry>) new PersistentHashSet<BookingEntry>();
                multiEntries.add(oldEntry);
                multiEntries.add(entry);
                ((PersistentMap<Account, PersistentSet<BookingEntry>>) readField(multiEntryMapIndex, txn)).put(account, multiEntries);
            }
        }
    }

    /**
     * Cancels the given booking entry of the business event.
     *
     * @param entry
     *            the entry to cancel
     */
    public void cancelEntry(BookingEntry entry)
    {
        final Transaction txn = Transaction.current();
        final Account account = entry.getAccount();
        final Set<BookingEntry> multiEntry = ((PersistentMap<Account, PersistentSet<BookingEntry>>) readField(multiEntryMapIndex, txn)).get(account);
        if (multiEntry != null)
        {
            // there are multiple entries, so remove this one
            if (multiEntry.remove(entry) == false)
            {
                throw new IllegalArgumentException("Unknown Entry: " + entry);
            }
            // Once one entry remains, it is moved back to the single map so the one-versus-many
            // split holds again.
            if (multiEntry.size() == 1)
            {
                // now there is only one entry left, so remove from multiMap
                // and add to singleMap
                final BookingEntry lastEntry = multiEntry.iterator().next();
                // A non-null previous value means the account was in both maps at once, which
                // breaks the split, so it throws.
                if (((PersistentMap<Account, BookingEntry>) readField(entryMapIndex, txn)).put(account, lastEntry) != null)
                {
                    throw new IllegalArgumentException("Duplicate Entry: " + entry);
                }
                ((PersistentMap<Account, PersistentSet<BookingEntry>>) readField(multiEntryMapIndex, txn)).remove(account);
            }
        } else
        {
            // check if there was a single entry, and remove it
            if (((PersistentMap<Account, BookingEntry>) readField(entryMapIndex, txn)).remove(account) == null)
            {
                // Throws if the account is in neither map.
                throw new IllegalArgumentException("Unknown Entry: " + entry);
            }
        }
        // Runs after every successful cancel; once both maps are empty, this manager is dropped
        // from the index.
        if (((PersistentMap<Account, BookingEntry>) readField(entryMapIndex, txn)).isEmpty() && ((PersistentMap<Account, PersistentSet<BookingEntry>>) readField(multiEntryMapIndex, txn)).isEmpty())
        {
            // This business event entry manager is not needed anymore since
            // no entries are left, so remove from the index
            SummaIndexManager.current().getBusinessEventEntryManagerIndex().remove(this);
        }
    }

    /**
     * Provides an iterator over all booking entries of this business event except no bookings
     *
     * @return all entries of this {@link BusinessEvent}
     */
    public Iterator<BookingEntry> getEntries()
    {
        // Single-map values come first, then the multi map's sets through a WrapperIterator; false
        // hides no-booking entries.
        final Transaction txn = Transaction.current();
        Iterator<BookingEntry> entryIt = new IteratorUtil.MultipleIterator(new Iterator[] { //
                ((PersistentMap<Account, BookingEntry>) readField(entryMapIndex, txn)).values().iterator(), //
                new IteratorUtil.WrapperIterator( //
                        ((PersistentMap<Account, PersistentSet<BookingEntry>>) readField(multiEntryMapIndex, txn)).values().iterator()) //
        });
        return new EntryIterator(entryIt, false);
    }

    /**
     * Per-account view that hides no-booking entries.
     */
    public Iterator<BookingEntry> getEntries(Account account)
    {
        return getEntriesForAccount(account, false);
    }

    /**
     * Looks up the multi map before the single map, mirroring addEntry. Returns an empty iterator
     * for an account with no entries.
     */
    private Iterator<BookingEntry> getEntriesForAccount(Account account, boolean includeNoBookings)
    {
        Transaction txn = Transaction.current();
        Iterator<BookingEntry> result = null;
        final Set<BookingEntry> multiEntry = ((PersistentMap<Account, PersistentSet<BookingEntry>>) readField(multiEntryMapIndex, txn)).get(account);
        if (multiEntry != null)
        {
            result = multiEntry.iterator();
        } else
        {
            final BookingEntry be = ((PersistentMap<Account, BookingEntry>) readField(entryMapIndex, txn)).get(account);
            if (be == null) return IteratorUtil.getEmptyIterator();
            result = IteratorUtil.getSingleIterator(be);
        }
        return new EntryIterator(result, includeNoBookings);
    }

    /**
     * Same chaining as getEntries, but no-booking entries are kept.
     */
    public Iterator<BookingEntry> getEntriesIncludingNoBookings()
    {
        final Transaction txn = Transaction.current();
        Iterator<BookingEntry> entryIt = new IteratorUtil.MultipleIterator(new Iterator[] { //
                ((PersistentMap<Account, BookingEntry>) readField(entryMapIndex, txn)).values().iterator(), //
                new IteratorUtil.WrapperIterator( //
                        ((PersistentMap<Account, PersistentSet<BookingEntry>>) readField(multiEntryMapIndex, txn)).values().iterator()) //
        });
        return new EntryIterator(entryIt, true);
    }

    /**
     * A lookahead filter over a source iterator; nextEntry buffers one accepted entry between
     * hasNext and next.
     */
    private static class EntryIterator implements Iterator<BookingEntry>
    {
        private Iterator<BookingEntry> source;
        private boolean includeNoBookings;
        private BookingEntry nextEntry;

        public EntryIterator(Iterator<BookingEntry> source, boolean includeNoBookings)
        {
            this.source = source;
            this.includeNoBookings = includeNoBookings;
        }

        /* (non-Javadoc)
         * @see java.util.Iterator#hasNext()
         */

        @Override
        public boolean hasNext()
        {
            // Skips no-booking entries until one is accepted or the source ends. The buffer makes
            // repeated hasNext calls consume nothing.
            while (true)
            {
                if (nextEntry != null) return true;
                if (!source.hasNext()) return false;
                nextEntry = source.next();
                if (!includeNoBookings && nextEntry.isNoBooking())
                {
                    nextEntry = null;
                }
            }
        }

        /* (non-Javadoc)
         * @see java.util.Iterator#next()
         */

        @Override
        public BookingEntry next()
        {
            // Fills the buffer if needed, then clears it so the following call advances.
            if (!hasNext()) throw new NoSuchElementException();
            final BookingEntry result = nextEntry;
            nextEntry = null;
            return result;
        }

        /* (non-Javadoc)
         * @see java.util.Iterator#remove()
         */

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    /* Pointer */
    private static int entryMapIndex = 0; // PersistentMap<Account, BookingEntry>
    /**
     * These indices equal the cases in the _ln_ switch methods and are passed to
     * readField/writeField with offset 0, so changing one means changing all of them.
     */
    private static int multiEntryMapIndex = 1; // PersistentMap<Account, PersistentSet<BookingEntry>>
    private static int businessEventIndex = 2; // BusinessEvent
    private static int reservedIndex = 3;

    /* generated field interface */
    public Object _ln_getFieldValue(int origFieldIndex)
    {
        // Maps an index to its Java field; any index other than 0 to 2 throws.
        switch (origFieldIndex)
        {
            case 0:
                return entryMap;

            case 1:
                return multiEntryMap;

            case 2:
                return businessEvent;
        }
        throw new IllegalStateException("wrong index: " + origFieldIndex);
    }

    public void _ln_setFieldValue(int origFieldIndex, Object value)
    {
        switch (origFieldIndex)
        {
            case 0:
                entryMap = (PersistentMap<Account, BookingEntry>) value;
                return;

            case 1:
                multiEntryMap = (PersistentMap<Account, PersistentSet<BookingEntry>>) value;
                return;

            case 2:
                businessEvent = (BusinessEvent) value;
                return;
        }
        throw new IllegalStateException("wrong index: " + origFieldIndex);
    }

    @Override
    public int _ln_getFieldCount()
    {
        // Three matches the three cases handled by the switch methods.
        return 3;
    }

    public String _ln_getFieldName(int origFieldIndex)
    {
        switch (origFieldIndex)
        {
            case 0:
                return "entryMap";

            case 1:
                return "multiEntryMap";

            case 2:
                return "businessEvent";
        }
        throw new IllegalStateException("wrong index: " + origFieldIndex);
    }

    /**
     * No field is swapped, so none of them goes through readSwapField/writeSwapField.
     */
    public boolean _ln_isSwappedField(int enhFieldIndex)
    {
        switch (enhFieldIndex)
        {
            case 0:
                return false;

            case 1:
                return false;

            case 2:
                return false;
        }
        throw new IllegalStateException("wrong index: " + enhFieldIndex);
    }

    private Object readField(int fieldIndex, Transaction txn)
    {
        // Goes through the given transaction's change manager instead of the Java field.
        return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex + 0, txn);
    }

    private void writeField(Object value, int fieldIndex, Transaction txn)
    {
        _ln_getChangeManager(txn).setFieldValue(this, fieldIndex + 0, value, txn);
    }

    private Object readSwapField(int fieldIndex, Transaction txn)
    {
        // Swap data indices are offset by the superclass field count.
        return txn.readSwapData(this, fieldIndex + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int fieldIndex, Transaction txn)
    {
        txn.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
    }

    /* generated logging constructor */
    public BusinessEventEntryManager(LogConstructorElement elem)
    {
        // Only delegates to the superclass; unlike the public constructor, it writes no fields.
        super(elem);
    }

    /* generated backup constructor */
    @SuppressWarnings("unused")
    public BusinessEventEntryManager(InstanceConstructorElement elem)
    {
        super(elem);
    }

}
