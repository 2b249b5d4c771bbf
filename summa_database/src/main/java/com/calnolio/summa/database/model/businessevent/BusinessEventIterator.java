package com.calnolio.summa.database.model.businessevent;

import com.calnolio.summa.database.model.account.Account;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * Iterates over the {@link BusinessEvent}s booked on the given {@link Account}s, as provided by the {@link EntryManager}, and returns only
 * those accepted by the filter.
 *
 */
public class BusinessEventIterator implements Iterator<BusinessEvent>
{
    private Iterator<Account> accounts;
    private Iterator<BusinessEvent> businessEvents = Collections.emptyIterator();
    private Predicate<BusinessEvent> filter;

    private BusinessEvent nextEvent;

    /**
     * Constructor.
     *
     * @param accounts
     *            the {@link Account}s on which the {@link BusinessEvent}s should be booked, must not be {@code null}
     * @see #BusinessEventIterator(Iterator, Predicate)
     */
    public BusinessEventIterator(final Iterator<Account> accounts)
    {
        // The default filter accepts every business event.
        this(accounts, be -> true);
    }

    /**
     * Constructor.
     *
     * @param accounts
     *            the {@link Account}s on which the {@link BusinessEvent}s should be booked, must not be {@code null}
     * @param filter
     *            a filter to further restrict which {@link BusinessEvent}s are returned, must not be {@code null}
     */
    public BusinessEventIterator(final Iterator<Account> accounts, final Predicate<BusinessEvent> filter)
    {
        this.accounts = accounts;
        this.filter = filter;
    }

    @Override
    public boolean hasNext()
    {
        // Events rejected by the filter are consumed. The loop ends only when an event is accepted
        // or every account is exhausted.
        while (nextEvent == null && loadNextBatch())
        {
            BusinessEvent be = businessEvents.next();
            if (filter.test(be))
            {
                nextEvent = be;
            }
        }
        return nextEvent != null;
    }

    private boolean loadNextBatch()
    {
        // Accounts without business events are skipped, so one call may advance over several
        // accounts.
        while (!businessEvents.hasNext() && accounts.hasNext())
        {
            Account acc = accounts.next();
            // The iterator is replaced for each account. Events are not deduplicated across
            // accounts here.
            businessEvents = EntryManager.getBusinessEvents(acc);
        }
        // at this point there is no more account to process or the businessEvents iterator has a next element
        return businessEvents.hasNext();
    }

    @Override
    public BusinessEvent next()
    {
        // Only hasNext loads nextEvent, so it is called here in case the caller did not.
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        final BusinessEvent result = nextEvent;
        nextEvent = null;
        return result;
    }
}
