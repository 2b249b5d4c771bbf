/*
 * Keeps bookings in memory in a map from a display currency's object ID to a LongArray, which is
 * created on that currency's first booking. getValues wraps the stored LongArray object itself, so
 * the result refers to the same object that later bookings for that currency go to. A currency
 * without bookings gets a new empty LongArray, which is not put in the map.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value;

import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value.data.ImmutableOffsetLongArray;

import java.util.Map;

import ln.imdb.persistent.LongArray;
import ln.imdb.persistent.maps.PersistentHashMap;

import org.jetbrains.annotations.NotNull;

public class NonPersistentBookings implements Bookings {

	@Override
	public void addCurrencyValue(@NotNull DisplayCurrency dc, int valueDate, long amount) {
		LongArray array = currencyValues.get(dc.getObjectID());
		if (array == null) {
			array = new LongArray();
			currencyValues.put(dc.getObjectID(), array);
		}
		array.addEntry(amount, valueDate);
	}

	@Override
	@NotNull
	public ImmutableOffsetLongArray getValues(@NotNull DisplayCurrency dc) {
		LongArray array = currencyValues.get(dc.getObjectID());
		return new ImmutableOffsetLongArray(array == null ? new LongArray() : array);
	}

	private final Map<Long, LongArray> currencyValues = new PersistentHashMap<Long, LongArray>();

}
