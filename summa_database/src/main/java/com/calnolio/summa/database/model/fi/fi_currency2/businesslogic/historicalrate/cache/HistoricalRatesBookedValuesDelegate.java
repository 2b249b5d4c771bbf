package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache;

import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.key.BookingsKey;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value.Bookings;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value.data.ImmutableOffsetLongArray;

import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines the generic logic for retrieving and updating historical rates cache.
 */
class HistoricalRatesBookedValuesDelegate {

    /**
     * Get cached values for the given key and underlying currency from the given map.
     *
     * @param key      the map key
     * @param currency the underlying currency of the returned array
     * @param map      the map to access
     * @param <K>      the key type
     * @param <V>      the value type
     * @return the values or {@code null} if there are none
     */
    @Nullable
    static <K extends BookingsKey, V extends Bookings> ImmutableOffsetLongArray getValues(
            @NotNull K key,
            @NotNull DisplayCurrency currency,
            @NotNull Map<K, V> map) {
        // A missing key returns null before any Bookings is touched, so a key that was never
        // booked yields null rather than an empty array.
        V value = map.get(key);
        if (value == null) {
            return null;
        }
        return value.getValues(currency);
    }

    /**
     * Add the booking to the appropriate index in the rate cache. If no data structure exists an instance will be
     * created by the supplier and added.
     *
     * @param key      the map key
     * @param value    the value of the booking
     * @param currency the currency rate to be used
     * @param index    the index inside the data structure
     * @param map      the map to access
     * @param supplier the supplier in case a new structure has to be created
     * @param <K>      the key type
     * @param <V>      the value type
     */
    static <K extends BookingsKey, V extends Bookings> void addValue(
            @NotNull K key,
            long value,
            @NotNull DisplayCurrency currency,
            int index,
            @NotNull Map<K, V> map,
            @NotNull Supplier<V> supplier) {
        // The supplier runs only when the key is absent, and the new structure is put into the map
        // before the value is added to it.
        V bookings = map.get(key);
        if (bookings == null) {
            bookings = supplier.get();
            map.put(key, bookings);
        }
        // This runs for both existing and newly created structures, so the first booking for a key
        // is stored the same way as later ones.
        bookings.addCurrencyValue(currency, index, value);
    }

}
