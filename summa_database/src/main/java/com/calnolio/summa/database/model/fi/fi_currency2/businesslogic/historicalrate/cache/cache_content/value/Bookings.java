/*
 * Declares how an amount is added for a display currency at a value date, and how one currency's
 * amounts are read back as an ImmutableOffsetLongArray.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value;

import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value.data.ImmutableOffsetLongArray;

import org.jetbrains.annotations.NotNull;

public interface Bookings {

	void addCurrencyValue(@NotNull DisplayCurrency dc, int valueDate, long amount);

	@NotNull
	ImmutableOffsetLongArray getValues(@NotNull DisplayCurrency dc);


}
