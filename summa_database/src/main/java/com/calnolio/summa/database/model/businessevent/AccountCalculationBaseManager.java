/*
 * Keeps a persistent usage count for each account, keyed by account object ID. Adding increments
 * the count, starting at 1. Removing decrements it and drops the entry at zero, so contains
 * reports whether any usage is left. The _ln_ accessors expose the count map as field index 3,
 * after the three superclass fields, so the persistence layer can read, write and name it.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.summa.database.model.account.Account;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("serial")
public final class AccountCalculationBaseManager extends DefaultIdentifiable implements DefaultObjectGraphMember {
	/**
	 * Values stay at 1 or more through add and remove, because an entry is deleted as soon as its
	 * count reaches zero.
	 */
	private PersistentMap<Long, Integer> accountToUsageCountMap;
	private static int emptyUsageCount = 0;
	private static int initialUsageCount = 1;

	public AccountCalculationBaseManager(long objectID) {
		super(objectID, (NameData) Name.valueOf("Berechnungsbasis manager"));
		accountToUsageCountMap = new PersistentHashMap<Long, Integer>();
	}

	public boolean contains(Account account) {
		// Matches by object ID, so different Account instances with the same ID count as one
		// account.
		return (accountToUsageCountMap.keySet().contains(account.getObjectID()));
	}

	public void addAccountCalculationBase(Account account) {
		// Example: the first add stores 1, and a second add reads 1 and stores 2.
		Integer usageCount = accountToUsageCountMap.get(account.getObjectID());
		if (usageCount == null) {
			accountToUsageCountMap.put(account.getObjectID(), 1);
			return;
		}
		usageCount++;
		accountToUsageCountMap.put(account.getObjectID(), usageCount);
	}

	public void removeAccountCalculationBase(Account account) {
		Integer usageCount = accountToUsageCountMap.get(account.getObjectID());
		// Removing an account that was never added does nothing, so counts cannot go below zero
		// through this method.
		if (usageCount == null) {
			return;
		}
		usageCount--;
		// Example: with a count of 2, one remove stores 1 and the next remove reaches 0 and
		// deletes the key.
		if (usageCount == 0) {
			accountToUsageCountMap.remove(account.getObjectID());
			return;
		}
		accountToUsageCountMap.put(account.getObjectID(), usageCount);
	}

	@Override
	@NotNull
	public Set<Permission> getWriteAccessPermissions() {
		return Collections.emptySet();
	}

	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
	}

	/* Persistent field accessors */

	@Override
	public Object _ln_getFieldValue(int index) {
		// Indices 0 to 2 belong to the superclass, and only the map follows them at index 3.
		if (index < 3) {
			return super._ln_getFieldValue(index);
		}
		switch (index - 3) {
		case 0:
			return accountToUsageCountMap;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < 3) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - 3) {
		case 0:
			// Replaces the map reference outright with no copy, so later counts go to the supplied
			// map.
			accountToUsageCountMap = (PersistentMap<Long, Integer>) value;
			break;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Three inherited fields plus the single count map.
		return 4;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < 3) {
			return super._ln_getFieldName(index);
		}
		switch (index - 3) {
		case 0:
			return "accountToUsageCountMap";
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < 3) {
			return super._ln_isSwappedField(index);
		}
		switch (index - 3) {
		case 0:
			// The map is reported as not swapped, so it stays in the object's regular fields.
			return false;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	private Object getFieldInTransaction(int logFieldIndex, Transaction txn) {
		// Local field index 0 maps to absolute index 3, matching the accessor layout above.
		return _ln_getChangeManager(txn).getFieldValue(this, logFieldIndex + 3, txn);
	}

	private void setFieldInTransaction(Object fieldValue, int logFieldIndex, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, logFieldIndex + 3, fieldValue, txn);
	}

	private Object getSwapField(int logFieldIndex, Transaction txn) {
		return txn.readSwapData(this, (logFieldIndex + super._ln_getFieldCount()));
	}

	private void setSwapField(Object fieldValue, int logFieldIndex, Transaction txn) {
		txn.writeSwapData(this, (logFieldIndex + super._ln_getFieldCount()), (Data) fieldValue);
	}

	public AccountCalculationBaseManager(LogConstructorElement element) {
		super(element);
	}

	public AccountCalculationBaseManager(InstanceConstructorElement element) {
		super(element);
	}
}
