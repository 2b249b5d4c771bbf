package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.Indexable;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

import java.util.Iterator;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

/**
 * This class is a context-specific index for the {@link BusinessEvent}s belonging to a {@link LegalEntityPartnerItem}.
 * <p>
 * Key entity for a cluster is the given {@link LegalEntityPartnerItem}.
 */
public class LegalEntityPartnerBusinessEventManager extends DefaultPersistentObject implements Indexable, DefaultObjectGraphMember {

	private LegalEntityPartnerItem legalEntityPartnerItem;

	/**
	 * Map with all business events as key, also used for counting all existing instances of one business event.
	 */
	private PersistentMap<BusinessEvent, Integer> businessEventMap;

	/**
	 * Map with all accounts as key, also used for counting all existing instances of one account.
	 */
	private PersistentMap<Account, Integer> accountMap;

	private static int legalEntityPartnerItemIndex = 0;

	private static int businessEventMapIndex = 1;

	private static int accountMapIndex = 2;

	private static int fieldCount = 3;

	/**
	 * Creates a new index for a cluster of a {@link LegalEntityPartnerItem}.
	 * 
	 * @param legalEntityPartnerItem
	 *            the LegalEntityPartner the index is for
	 */
	public LegalEntityPartnerBusinessEventManager(LegalEntityPartnerItem legalEntityPartnerItem) {
		// Both maps are created only here; instances restored from a log or snapshot get them
		// through _ln_setFieldValue.
		businessEventMap = new PersistentHashMap<BusinessEvent, Integer>();
		accountMap = new PersistentHashMap<Account, Integer>();
		this.legalEntityPartnerItem = legalEntityPartnerItem;
	}

	/**
	 * Returns true if this manager is no longer contained in the index of the current index manager.
	 */
	@Override
	public boolean isDeleted(AbstractModelRoot model) {
		// Identity is compared, so another manager stored for the same partner item does not keep
		// this one alive.
		Iterator iter = SummaIndexManager.current().getLegalEntityPartnerBusinessEventManagerIndex().getElements(legalEntityPartnerItem);
		while (iter.hasNext()) {
			Object object = iter.next();
			if (object == this) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds booking entries to the LegalEntityPartnerManager.
	 * 
	 * @param entry
	 *            {@code BookingEntry}s to add
	 */
	public void addEntry(BookingEntry entry) {
		Integer i;
		// An entry without an account, or without a business event, is counted only in the other
		// map.
		if (entry.getAccount() != null) {
			i = accountMap.get(entry.getAccount());
			i = (i == null) ? 1 : i.intValue() + 1;
			accountMap.put(entry.getAccount(), i);
		}
		if (entry.getBusinessEvent() != null) {
			i = businessEventMap.get(entry.getBusinessEvent());
			i = (i == null) ? 1 : i.intValue() + 1;
			businessEventMap.put(entry.getBusinessEvent(), i);
		}
	}

	/**
	 * Removes booking entries from the LegalEntityPartnerManager.
	 * 
	 * @param entry
	 *            {@code BookingEntry}s to remove
	 */
	public void removeEntry(BookingEntry entry) {
		// Each entry must have been added before with the same account and business event; a
		// missing key makes get return null and unboxing throw NullPointerException.
		int i;
		if (entry.getAccount() != null) {
			i = accountMap.get(entry.getAccount()).intValue();
			// When a count reaches zero the key is removed rather than kept at 0, so the key sets
			// list only referenced items and isEmpty below reflects that no entry is left, e.g. A
			// at 2 drops to 1, then disappears.
			if (--i != 0) {
				accountMap.put(entry.getAccount(), i);
			} else {
				accountMap.remove(entry.getAccount());
			}
		}
		if (entry.getBusinessEvent() != null) {
			i = businessEventMap.get(entry.getBusinessEvent()).intValue();
			if (--i != 0) {
				businessEventMap.put(entry.getBusinessEvent(), i);
			} else {
				businessEventMap.remove(entry.getBusinessEvent());
			}
		}
		// Once both maps are empty the manager takes itself out of the index, after which
		// isDeleted returns true; a later addEntry on this instance does not put it back.
		if (businessEventMap.isEmpty() && accountMap.isEmpty()) {
			SummaIndexManager.current().getLegalEntityPartnerBusinessEventManagerIndex().remove(this);
		}
	}

	/**
	 * Checks, if there is a {@link BusinessEvent} created for the given {@link TimeLevel} and {@link FinancialArea} on
	 * the instance.
	 * 
	 * @param timeLevel
	 *            the time level to lookup related business events for
	 * @param financialArea
	 *            the financial area to lookup related business events for
	 * @return true, if there are business events, otherwise false
	 */
	public boolean containsEntries(TimeLevel timeLevel, FinancialArea financialArea) {
		// Scans every business event key, so the cost grows with the number of distinct events; a
		// business event with a null time level throws NullPointerException here.
		for (BusinessEvent be : businessEventMap.keySet()) {
			// The cast makes the call bind to equals(Object) rather than to any equals overload
			// declared for FinancialArea.
			if (be.getTimeLevel().equals(timeLevel) && ((Object) be.getFinancialArea()).equals(financialArea)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns all {@link BusinessEvent}s belonging to an {@link LegalEntityPartnerItem}.
	 * 
	 * @return all {@code BusinessEvent}s related to an {@code LegalEntityPartnerItem}
	 */
	public Iterator<BusinessEvent> getBusinessEvents() {
		// Only the keys are returned; their reference counts stay internal.
		return businessEventMap.keySet().iterator();
	}

	/**
	 * Returns all {@link Account}s belonging to an {@link LegalEntityPartnerItem}.
	 * 
	 * @return all {@code Account}s related to an {@code LegalEntityPartnerItem}
	 */
	public Iterator<Account> getAccounts() {
		return accountMap.keySet().iterator();
	}

	/**
	 * Positions 0 to 2 must agree with _ln_setFieldValue, _ln_getFieldName, _ln_isSwappedField and
	 * the count of 3.
	 */
	public Object _ln_getFieldValue(int index) {
		switch (index) {
		case 0:
			return legalEntityPartnerItem;
		case 1:
			return businessEventMap;
		case 2:
			return accountMap;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
		case 0:
			legalEntityPartnerItem = (LegalEntityPartnerItem) value;
			return;
		case 1:
			// The raw PersistentMap cast does not check the key or value types; a wrongly typed
			// map fails only when its entries are used.
			businessEventMap = (PersistentMap) value;
			return;
		case 2:
			accountMap = (PersistentMap) value;
			return;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 3;
	}

	public String _ln_getFieldName(int index) {
		switch (index) {
		case 0:
			return "legalEntityPartnerItem";
		case 1:
			return "businessEventMap";
		case 2:
			return "accountMap";
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	public boolean _ln_isSwappedField(int index) {
		switch (index) {
		case 0:
			return false;
		case 1:
			return false;
		case 2:
			return false;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * Reads a persistent field through the change manager of the given transaction.
	 */
	private Object readFieldValue(int index, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
	}

	/**
	 * Writes a persistent field through the change manager of the given transaction.
	 */
	private void writeFieldValue(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
	}

	/**
	 * Reads a swapped field from the swap data of the given transaction.
	 */
	private Object readSwappedFieldValue(int index, Transaction transaction) {
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	/**
	 * Writes a swapped field to the swap data of the given transaction.
	 */
	private void writeSwappedFieldValue(Object value, int index, Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	public LegalEntityPartnerBusinessEventManager(LogConstructorElement element) {
		super(element);
	}

	public LegalEntityPartnerBusinessEventManager(InstanceConstructorElement element) {
		super(element);
	}
}
