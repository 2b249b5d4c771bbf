package com.calnolio.summa.database.model.businessevent;

import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;

import java.util.Iterator;
import java.util.NoSuchElementException;

import ln.base_util.IteratorUtil;

/**
 * An iterator for the {@link Journal} model objects.
 * <p>
 * This class provides two static methods for easily getting a Iterator over {@link Journal}s.
 */
public class JournalIterator implements Iterator<Journal> {
	/**
	 * Supplies the criterion for the filtering iterator; a null filter accepts every journal.
	 */
	public interface JournalFilter {
		/**
		 * Checks the specified entity object and returns true, if it matches some criterion.
		 * 
		 * @param e
		 *            the entity to check
		 * @return true, if the entity matches some criterion, otherwise false
		 */
		boolean isOK(Journal e);

	}

	/**
	 * Returns an iterator over all available model objects of type {@link Journal} in the database. If
	 * {@code includeArchived} is set to {@code false}, journals of archived time levels will not be contained in this
	 * iteration.
	 * <p>
	 * The iterator will not contain <code>null</code> entries. An attempt to call {@link Iterator#remove()} will throw
	 * an {@link UnsupportedOperationException}.
	 * 
	 * @param includeArchived
	 *            {@code true} to include journals from archived time levels
	 * @return an iterator over all available model objects of type {@link Journal} in the database
	 */
	public static Iterator<Journal> getAllJournalsIterator(boolean includeArchived) {
		return new AllJournalsIterator(includeArchived);
	}

	/**
	 * Returns an iterator over all available model objects of type {@link Journal} in the database. The returned
	 * iterator can be filtered by the {@link JournalFilter}.
	 * <p>
	 * The iterator will not contain <code>null</code> entries. An attempt to call {@link Iterator#remove()} will throw
	 * an {@link UnsupportedOperationException}.
	 * 
	 * @param filter
	 *            a {@link JournalFilter} to apply
	 * @param includeArchived
	 *            {@code true} to include journals from archived time levels
	 * @return an iterator for all elements
	 */
	public static Iterator<Journal> getAllJournalsIterator(JournalFilter filter, boolean includeArchived) {
		return new JournalIterator(getAllJournalsIterator(includeArchived), filter);
	}

	/**
	 * Holds one journal that has already passed the filter but has not been handed out yet.
	 */
	private Journal nextJournal;

	private final Iterator<Journal> journals;

	private final JournalFilter filter;

	public JournalIterator(Iterator<Journal> journals, JournalFilter filter) {
		this.journals = journals;
		this.filter = filter;
	}

	/**
	 * Returns {@code true} if the iteration has more elements. (In other words, returns {@code true} if {@link #next
	 * next} would return an element rather than throwing an exception.)
	 * 
	 * @return {@code true} if the iterator has more elements
	 */
	@Override
	public boolean hasNext() {
		// Repeated calls to hasNext do not advance the source while a journal is already waiting.
		if (nextJournal != null) {
			return true;
		}
		while (journals.hasNext()) {
			nextJournal = journals.next();
			if (filter == null || filter.isOK(nextJournal)) {
				return true;
			} else {
				// A rejected journal is cleared so that a false result leaves nothing waiting.
				nextJournal = null;
			}
		}
		return false;
	}

	/**
	 * Returns the available {@link Journal}. Whether or not one journal is available is checked using
	 * {@link #hasNext()} before.
	 * 
	 * @throws NoSuchElementException
	 *             iteration has no more elements.
	 */
	@Override
	public Journal next() {
		// Calling hasNext here lets next work without a prior hasNext call; clearing the
		// look-ahead afterwards makes the following call fetch a new journal.
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		Journal nextTmp = nextJournal;
		nextJournal = null;
		return nextTmp;
	}

	/**
	 * Removing journal is not supported.
	 * 
	 * @throws UnsupportedOperationException
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Iterates over the journals of all time levels.
	 */
	private static class AllJournalsIterator implements Iterator<Journal> {
		/**
		 * Journals come out grouped by time level, in the order this iterator yields the time
		 * levels.
		 */
		private final Iterator<TimeLevel> timeLevelIterator;

		private Iterator<Journal> journalIterator;

		private Journal nextJournal;

		/**
		 * Creates an iterator over all available model objects of type {@link Journal} in the database.
		 * 
		 * @param includeArchived
		 *            {@code true} to include journals from archived time levels
		 */
		public AllJournalsIterator(boolean includeArchived) {
			Iterator<TimeLevel> iter = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false);
			if (includeArchived) {
				this.timeLevelIterator = iter;
			} else {
				// Archived time levels are skipped lazily as the outer iterator advances, so
				// nothing is collected in advance.
				this.timeLevelIterator = new IteratorUtil.FilterIterator<TimeLevel>(iter) {
					@Override
					public boolean accept(TimeLevel object) {
						return !object.isArchived();
					}
				};
			}
		}

		/**
		 * Returns {@code true} if the iteration has more elements. (In other words, returns {@code true} if {@link #next
		 * next} would return an element rather than throwing an exception.)
		 *
		 * @return {@code true} if the iteration has more elements
		 */
		@Override
		public boolean hasNext() {
			if (nextJournal != null) {
				return true;
			}
			while (true) {
				// Time levels whose journal list is empty are passed over; the loop ends only when
				// a journal is found or no time level is left.
				if (journalIterator == null || !journalIterator.hasNext()) {
					if (!timeLevelIterator.hasNext()) {
						return false;
					} else {
						journalIterator = timeLevelIterator.next().getJournalList().iterator();
					}
				} else {
					// Journals taken from a time level's list are handed out without further
					// checks.
					nextJournal = journalIterator.next();
					return true;
				}
			}
		}

		/**
		 * Returns the available {@link Journal}. Whether or not one journal is available is checked using
		 * {@link #hasNext()} before.
		 * 
		 * @throws NoSuchElementException
		 *             iteration has no more elements.
		 */
		@Override
		public Journal next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			// Works without a prior hasNext call and clears the look-ahead so each journal is
			// returned once.
			Journal nextTmp = nextJournal;
			nextJournal = null;
			return nextTmp;
		}

		/**
		 * Removing the elements is not supported.
		 * 
		 * @throws UnsupportedOperationException
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

}
