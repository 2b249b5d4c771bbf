/*
 * Keeps a persistent per-account count of the booking entries for each business event. addEntry
 * and removeEntry adjust the counts, and removeEntry takes the manager out of the account manager
 * index once its map is empty. isDeleted then reports it as deleted. Each query copies the map's
 * keys through a filter into a new ordered set. Both fields are read and written by index through
 * the current transaction's change manager, and the _ln_ methods map those indices to the Java
 * fields.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.Indexable;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * Counts the booking entries per {@link BusinessEvent} for one account. Registered in the account
 * manager index of the {@link SummaIndexManager}; it leaves the index when no entries remain.
 */
public final class AccountBusinessEventManager extends DefaultPersistentObject implements Indexable, DefaultObjectGraphMember {

	/**
	 * Backing fields, set only through _ln_setFieldValue. The accessors read through readField in
	 * the current transaction instead.
	 */
	private BookableAccount account;
	private PersistentMap<BusinessEvent, Integer> businessEventMap;

	/**
	 * Persistent field positions; _ln_getFieldCount returns 2 to match them.
	 */
	private static final int ACCOUNT_FIELD = 0;
	private static final int MAP_FIELD = 1;

	/**
	 * Writes through Transaction.current(), so a transaction must be current. The manager starts
	 * with an empty map and the constructor does not add it to the index.
	 */
	public AccountBusinessEventManager(@NotNull BookableAccount account) {
		Transaction transaction = Transaction.current();
		writeField(account, ACCOUNT_FIELD, transaction);
		writeField(new PersistentHashMap<BusinessEvent, Integer>(), MAP_FIELD, transaction);
	}

	/**
	 * Rebuilding constructors; they write no fields themselves.
	 */
	public AccountBusinessEventManager(LogConstructorElement element) {
		super(element);
	}

	public AccountBusinessEventManager(InstanceConstructorElement element) {
		super(element);
	}

	/** Deleted once the index no longer holds this very manager. */
	@Override
	public boolean isDeleted(@NotNull AbstractModelRoot root) {
		// Compares by identity, so another manager registered for the same account also makes this
		// one count as deleted.
		return SummaIndexManager.current().getAccountManagerIndex().getElement(getAccount()) != this;
	}

	public BookableAccount getAccount() {
		return (BookableAccount) readField(ACCOUNT_FIELD, Transaction.current());
	}

	@SuppressWarnings("unchecked")
	private PersistentMap<BusinessEvent, Integer> map() {
		return (PersistentMap<BusinessEvent, Integer>) readField(MAP_FIELD, Transaction.current());
	}

	public void addEntry(@NotNull BookingEntry entry) {
		BusinessEvent event = entry.getBusinessEvent();
		// Entries without a business event are not counted.
		if (event != null) {
			Integer count = map().get(event);
			// An absent event starts at 1; a count of 2 becomes 3.
			map().put(event, count != null ? count + 1 : 1);
		}
	}

	/** The manager leaves the index with its last entry. */
	public void removeEntry(@NotNull BookingEntry entry) {
		BusinessEvent event = entry.getBusinessEvent();
		if (event != null) {
			Integer count = map().get(event);
			// A count of 1, or none, removes the key, so the map holds only positive counts.
			if (count != null && count > 1) {
				map().put(event, count - 1);
			} else {
				map().remove(event);
			}
		}
		// Checked even when the entry had no event or an unknown one, so such a removal also takes
		// an already empty manager out of the index.
		if (map().isEmpty()) {
			SummaIndexManager.current().getAccountManagerIndex().remove(this);
		}
	}

	@NotNull
	public Iterator<BusinessEvent> getBusinessEvents() {
		// select copies the matching keys into a new set, so later map changes do not affect the
		// returned iterator.
		return select(event -> true);
	}

	@NotNull
	public Iterator<BusinessEvent> getBusinessEvents(TimeLevel timeLevel) {
		return select(event -> event.getTimeLevel().equals(timeLevel));
	}

	@NotNull
	public Iterator<BusinessEvent> getBusinessEvents(TimeLevel timeLevel, FinancialArea financialArea) {
		return select(event -> event.getTimeLevel().equals(timeLevel) && event.getFinancialArea().equals(financialArea));
	}

	@NotNull
	public Iterator<BusinessEvent> getBusinessEvents(Class<?> businessEventClass) {
		// isInstance also matches subclasses of the given class.
		return select(businessEventClass::isInstance);
	}

	@NotNull
	public Iterator<BusinessEvent> getBusinessEvents(TimeLevel timeLevel, Class<?> businessEventClass) {
		return select(event -> businessEventClass.isInstance(event) && event.getTimeLevel().equals(timeLevel));
	}

	/** The journals of the business events booked on the account. */
	@NotNull
	public Iterator<Journal> getBookedJournals() {
		// Several events sharing a journal yield it once, in first-seen order.
		Set<Journal> journals = new LinkedHashSet<>();
		for (BusinessEvent event : map().keySet()) {
			journals.add(event.getJournal());
		}
		return journals.iterator();
	}

	private Iterator<BusinessEvent> select(Predicate<BusinessEvent> filter) {
		Set<BusinessEvent> result = new LinkedHashSet<>();
		for (BusinessEvent event : map().keySet()) {
			if (filter.test(event)) {
				result.add(event);
			}
		}
		return result.iterator();
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// Each field index maps to its backing field; any other index throws.
		switch (index) {
			case ACCOUNT_FIELD:
				return account;
			case MAP_FIELD:
				return businessEventMap;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case ACCOUNT_FIELD:
				account = (BookableAccount) value;
				return;
			case MAP_FIELD:
				businessEventMap = (PersistentMap<BusinessEvent, Integer>) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 2;
	}

	@Override
	public String _ln_getFieldName(int index) {
		switch (index) {
			case ACCOUNT_FIELD:
				return "account";
			case MAP_FIELD:
				return "businessEventMap";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// Neither field is swapped; an unknown index throws.
		if (index == ACCOUNT_FIELD || index == MAP_FIELD) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	/**
	 * Gives the value as the given transaction sees it, not the backing field.
	 */
	private Object readField(int index, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
	}

	private void writeField(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
	}
}
