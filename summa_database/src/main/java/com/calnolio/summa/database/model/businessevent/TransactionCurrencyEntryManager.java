/*
 * Keeps a persistent two-level count per financial area: profit center to transaction currency to
 * number of entries, where either key may be null. The add and remove methods maintain these
 * counts and prune emptied inner maps. Once nothing remains, removal takes the manager out of the
 * transaction currency entry manager index, and isDeleted then reports it as deleted.
 * getTransactionCurrencies only reads keys and never counts. Fields are read and written by index
 * through the current transaction's change manager.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.Indexable;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Counts, for one financial area, the booking entries per profit center and transaction
 * currency, so the booked currencies can be found without reading the entries.
 */
public final class TransactionCurrencyEntryManager extends DefaultPersistentObject implements Indexable, DefaultObjectGraphMember {

	private FinancialArea financialArea;
	/**
	 * The inner maps are PersistentHashMaps as well, created on the first entry for a profit
	 * center.
	 */
	private PersistentMap<ProfitCenter, PersistentMap<TransactionCurrency, Integer>> currencyCounts;

	private static final int AREA_FIELD = 0;
	private static final int COUNTS_FIELD = 1;

	/**
	 * Needs a current transaction and starts with an empty outer map.
	 */
	public TransactionCurrencyEntryManager(@NotNull FinancialArea financialArea) {
		Transaction transaction = Transaction.current();
		writeField(financialArea, AREA_FIELD, transaction);
		writeField(new PersistentHashMap<ProfitCenter, PersistentMap<TransactionCurrency, Integer>>(), COUNTS_FIELD, transaction);
	}

	public TransactionCurrencyEntryManager(LogConstructorElement element) {
		super(element);
	}

	public TransactionCurrencyEntryManager(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public boolean isDeleted(@NotNull AbstractModelRoot root) {
		// Compares by identity with the index's element for the area.
		return SummaIndexManager.current().getTransactionCurrencyEntryManagerIndex().getElement(getFinancialArea()) != this;
	}

	public FinancialArea getFinancialArea() {
		return (FinancialArea) readField(AREA_FIELD, Transaction.current());
	}

	@SuppressWarnings("unchecked")
	private PersistentMap<ProfitCenter, PersistentMap<TransactionCurrency, Integer>> counts() {
		return (PersistentMap<ProfitCenter, PersistentMap<TransactionCurrency, Integer>>) readField(COUNTS_FIELD, Transaction.current());
	}

	/** Counts every entry, also one without profit center or currency (a no-booking entry), so the manager stays for it. */
	public void addTransactionCurrency(@Nullable ProfitCenter profitCenter, @Nullable TransactionCurrency currency) {
		// A null profit center is a key like any other.
		PersistentMap<TransactionCurrency, Integer> perCenter = counts().get(profitCenter);
		if (perCenter == null) {
			perCenter = new PersistentHashMap<>();
			// The new inner map is placed in the outer map once; later counts change it in place.
			counts().put(profitCenter, perCenter);
		}
		Integer count = perCenter.get(currency);
		// An absent pair (P, C) starts at 1; a count of 3 becomes 4.
		perCenter.put(currency, count != null ? count + 1 : 1);
	}

	/** The manager leaves the index with its last entry. */
	public void removeTransactionCurrency(@Nullable ProfitCenter profitCenter, @Nullable TransactionCurrency currency) {
		PersistentMap<TransactionCurrency, Integer> perCenter = counts().get(profitCenter);
		if (perCenter != null) {
			Integer count = perCenter.get(currency);
			// A count of 1, or none, removes the currency from the profit center's map.
			if (count != null && count > 1) {
				perCenter.put(currency, count - 1);
			} else {
				perCenter.remove(currency);
			}
			// Pruning empty inner maps makes an empty outer map mean no counted entries at all.
			if (perCenter.isEmpty()) {
				counts().remove(profitCenter);
			}
		}
		// Checked even when the profit center was unknown, so such a call also takes an already
		// empty manager out of the index.
		if (counts().isEmpty()) {
			SummaIndexManager.current().getTransactionCurrencyEntryManagerIndex().remove(this);
		}
	}

	/**
	 * The currencies booked on the profit center; for the financial area itself those of all its
	 * profit centers. Without foreign currencies only the area's default (local) currency is given.
	 */
	@NotNull
	public Iterator<TransactionCurrency> getTransactionCurrencies(@NotNull ProfitCenter profitCenter, boolean includeForeignCurrencies) {
		Set<TransactionCurrency> result = new LinkedHashSet<>();
		for (Map.Entry<ProfitCenter, PersistentMap<TransactionCurrency, Integer>> entry : counts().entrySet()) {
			// Passing the area itself matches every key, including the null profit center;
			// otherwise only the equal profit center matches.
			if (profitCenter.equals(getFinancialArea()) || profitCenter.equals(entry.getKey())) {
				for (TransactionCurrency currency : entry.getValue().keySet()) {
					// Null currency keys are skipped. Their entries keep the manager alive but
					// never appear in the result.
					if (currency != null && (includeForeignCurrencies || currency.equals(getFinancialArea().getCurrencySupport().getDefaultTransactionCurrency()))) {
						result.add(currency);
					}
				}
			}
		}
		// A new ordered set, so a currency booked on several profit centers appears once.
		return result.iterator();
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case AREA_FIELD:
				return financialArea;
			case COUNTS_FIELD:
				return currencyCounts;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case AREA_FIELD:
				financialArea = (FinancialArea) value;
				return;
			case COUNTS_FIELD:
				currencyCounts = (PersistentMap<ProfitCenter, PersistentMap<TransactionCurrency, Integer>>) value;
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
			case AREA_FIELD:
				return "financialArea";
			case COUNTS_FIELD:
				return "currencyCounts";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// Neither field is swapped; an unknown index throws.
		if (index == AREA_FIELD || index == COUNTS_FIELD) {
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
