package com.calnolio.summa.database.modelutil;

import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.AutoKillBusinessEvent;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.JournalIdentifiableKey;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Manager for BusinessEvent objects.
 */

public class BusinessEventManager {
    /**
     * Gets all BusinessEvents, which are allocated to the given TimeLevel and FinancialArea.
     *
     * @param timeLevel TimeLevel, where BusinessEvents must be allocated to.
     * @param financialArea FinancialArea, where BusinessEvents must be allocated to.
     * @return Iterator with all BusinessEvents.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Iterator<BusinessEvent> getBusinessEvents(TimeLevel timeLevel, FinancialArea financialArea) {
        // The index is queried with a key prefix, and its elements are JournalIdentifiableKey
        // objects. KeyedBusinessEventIterator unwraps each one to its business event.
        Iterator ks = SummaIndexManager.current().getJournalIdentifiableKeyIndex().getElements(new Object[] { timeLevel, financialArea });

        return new KeyedBusinessEventIterator<BusinessEvent>(ks);
    }

    /**
     * Gets all BusinessEvents of the given class, which are allocated to the given TimeLevel and FinancialArea.
     *
     * @param timeLevel TimeLevel, where BusinessEvents must be allocated to.
     * @param financialArea FinancialArea, where BusinessEvents must be allocated to.
     * @param beType The desired class of the BusinessEvents.
     * @return Iterator with all BusinessEvents. Iterator.remove() not supported.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T extends BusinessEvent> Iterator<T> getBusinessEvents(TimeLevel timeLevel, FinancialArea financialArea, Class<?> beType) {
        // The class filter wraps the keyed iterator, so remove() is not supported on the result.
        Iterator ks = SummaIndexManager.current().getJournalIdentifiableKeyIndex().getElements(new Object[] { timeLevel, financialArea });

        return new ClassFilteredBusinessEventIterator<T>(new KeyedBusinessEventIterator<T>(ks), beType);
    }

    /**
     * Gets all BusinessEvents, which are allocated to the given TimeLevel.
     *
     * @param timeLevel TimeLevel, where BusinessEvents must be allocated to.
     * @return Iterator with all BusinessEvents.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Iterator<BusinessEvent> getBusinessEvents(TimeLevel timeLevel) {
        // With only the time level as prefix, events of every financial area on that level are
        // returned.
        Iterator ks = SummaIndexManager.current().getJournalIdentifiableKeyIndex().getElements(new Object[] { timeLevel });

        return new KeyedBusinessEventIterator<BusinessEvent>(ks);
    }

    /**
     * Allocates a BusinessEvent to a given TimeLevel and a given FinancialArea.
     *
     * @param timeLevel TimeLevel, where BusinessEvents must be allocated to.
     * @param financialArea FinancialArea, where BusinessEvents must be allocated to.
     * @param be BusinessEvent to add/allocate.
     */
    public static void putBusinessEvent(TimeLevel timeLevel, FinancialArea financialArea, BusinessEvent be) {
        SummaIndexManager.current().getJournalIdentifiableKeyIndex().getOrAdd(
            new JournalIdentifiableKey(timeLevel, financialArea, be));
    }

    /**
     * Deallocates a BusinessEvent from a given TimeLevel and a given FinancialArea.
     *
     * @param timeLevel TimeLevel, where BusinessEvents must be allocated to.
     * @param financialArea FinancialArea, where BusinessEvents must be allocated to.
     * @param be BusinessEvent to remove/deallocate.
     */
    @SuppressWarnings("rawtypes")
    public static void removeBusinessEvent(TimeLevel timeLevel, FinancialArea financialArea, BusinessEvent be) {
        // The full key of time level, area and event is used. Only the first match is removed.
        Iterator ks = SummaIndexManager.current().getJournalIdentifiableKeyIndex().getElements(
            new Object[] { timeLevel, financialArea, be });

        // Removing an event that was never allocated is an error, not a no-op.
        if (!ks.hasNext()) {
            throw new IllegalStateException("Could not find Key for: " + timeLevel + "|" + financialArea + "|" + be);
        }

        JournalIdentifiableKey key = (JournalIdentifiableKey) ks.next();

        SummaIndexManager.current().getJournalIdentifiableKeyIndex().remove(key);
    }

    /**
     * Returns the time levels that hold at least one entry for the area. A level whose only events
     * are AutoKillBusinessEvents is not included.
     */
    public static Set<TimeLevel> getTimeLevelsWithEntries(FinancialArea area) {
        Set<TimeLevel> result = new HashSet<TimeLevel>();

        Iterator<TimeLevel> levels = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false);

        while (levels.hasNext()) {
            TimeLevel level = levels.next();

            Iterator<BusinessEvent> events = getBusinessEvents(level, area);

            while (events.hasNext()) {
                // AutoKillBusinessEvents do not count as entries
                if (!(events.next() instanceof AutoKillBusinessEvent)) {
                    result.add(level);
                    // One real entry is enough, so the remaining events of this level are skipped.
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Adapts an iterator over index keys into an iterator over their business events. remove()
     * goes through to the key iterator, so its effect is whatever that iterator supports.
     */
    private static class KeyedBusinessEventIterator<T extends BusinessEvent> implements Iterator<T> {
        private Iterator<JournalIdentifiableKey> keys;

        private KeyedBusinessEventIterator(Iterator<JournalIdentifiableKey> keys) {
            this.keys = keys;
        }

        @Override
        public boolean hasNext() {
            return keys.hasNext();
        }

        @Override
        public T next() {
            // The cast to T is unchecked. An event of the wrong type fails only where the caller
            // uses it as T.
            return (T) keys.next().getBusinessEvent();
        }

        @Override
        public void remove() {
            keys.remove();
        }
    }

    /**
     * Keeps a one-element lookahead. hasNext() pulls from the source until an instance of type is
     * found, and subclasses of type match as well.
     */
    private static class ClassFilteredBusinessEventIterator<T extends BusinessEvent> implements Iterator<T> {
        private Iterator<T> source;
        private Class<?> type;

        // buffered business event - null if not buffered
        private T pending;

        public ClassFilteredBusinessEventIterator(Iterator<T> source, Class<?> type) {
            this.source = source;
            this.type = type;
        }

        @Override
        public boolean hasNext() {
            // business event already peeked, returns a value
            if (pending != null) {
                return true;
            }

            // check if matching element found
            while (source.hasNext()) {
                pending = source.next();

                // non-matching element found
                if (!type.isAssignableFrom(pending.getClass())) {
                    pending = null;
                } else {
                    return true;
                }
            }

            return false;
        }

        @Override
        public T next() {
            // Calling hasNext() here fills the buffer, so next() also works without a preceding
            // hasNext().
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            BusinessEvent next = pending;
            // Clearing the buffer makes the following hasNext() move on instead of returning the
            // same event again.
            pending = null;
            return (T) next;
        }

        @Override
        public void remove() {
            // After a peek the source has already moved past the buffered event, so passing
            // remove() through could delete a different element.
            throw new UnsupportedOperationException();
        }
    }
}
