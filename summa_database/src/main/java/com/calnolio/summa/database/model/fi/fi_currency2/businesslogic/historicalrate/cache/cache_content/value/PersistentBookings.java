/*
 * Keeps bookings per display currency in a persistent map keyed by the currency's object ID; each
 * value is a PersistentOffsetLongArray that sums amounts per value date. addCurrencyValue creates
 * a currency's array on its first booking and passes each amount to that array's addEntry.
 * getValues reads the array and offset as they stand through createImmutableArray. The _ln_
 * methods describe the one persisted field, the map at index 0, to the persistence layer, which
 * can also replace it through _ln_setFieldValue.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value;

import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value.data.ImmutableOffsetLongArray;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value.data.PersistentOffsetLongArray;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

@Persistent
public class PersistentBookings extends DefaultPersistentObject implements Bookings, DefaultObjectGraphMember {
	/**
	 * A new instance starts with an empty map; the two element constructors pass their argument to
	 * DefaultPersistentObject and do not set the map here.
	 */
	public PersistentBookings() {
		displayCurrencyOidToValues = new PersistentHashMap<Long, PersistentOffsetLongArray>();
	}

	public PersistentBookings(LogConstructorElement element) {
		super(element);
	}

	public PersistentBookings(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public void addCurrencyValue(@NotNull DisplayCurrency dc, int valueDate, long amount) {
		// The new array's constructor and its addEntry both work through Transaction.current(), so
		// they act in the current transaction.
		PersistentOffsetLongArray array = displayCurrencyOidToValues.get(dc.getObjectID());
		if (array == null) {
			array = new PersistentOffsetLongArray();
			displayCurrencyOidToValues.put(dc.getObjectID(), array);
		}
		array.addEntry(amount, valueDate);
	}

	@Override
	@NotNull
	public ImmutableOffsetLongArray getValues(@NotNull DisplayCurrency dc) {
		// Wraps the currency's current array and offset in an ImmutableOffsetLongArray.
		// A currency with no bookings yet gets an empty array.
		PersistentOffsetLongArray array = displayCurrencyOidToValues.get(dc.getObjectID());
		return array == null ? new ImmutableOffsetLongArray(new long[0], 0) : array.createImmutableArray();
	}

	/**
	 * Field table for the persistence layer: index 0 is displayCurrencyOidToValues, with a count
	 * of 1, its own name, and not swapped; any other index throws IllegalStateException.
	 */
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0:
				return displayCurrencyOidToValues;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0:
				// The unchecked cast stores the given map without checking its key and value
				// types.
				displayCurrencyOidToValues = (PersistentMap<Long, PersistentOffsetLongArray>) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0:
				return "displayCurrencyOidToValues";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	public boolean _ln_isSwappedField(int index) {
		switch (index) {
			case 0:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	// field access through the transaction's change manager
	private Object readField(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
	}

	private void writeField(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
	}

	/**
	 * Swap data indices start after the superclass's field count, while readField and writeField
	 * pass the index through unchanged.
	 */
	private Object readSwapField(int index, Transaction txn) {
		return txn.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction txn) {
		txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Read and written directly by the methods above, not through readField or writeField.
	 */
	private PersistentMap<Long, PersistentOffsetLongArray> displayCurrencyOidToValues;

	private static int valuesFieldIndex = 0;
	private static int fieldCount = 1;

}
