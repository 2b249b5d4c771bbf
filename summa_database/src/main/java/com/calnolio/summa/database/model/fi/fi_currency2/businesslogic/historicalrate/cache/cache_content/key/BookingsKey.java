package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.key;

/**
 * Common interface for the keys used in the maps storing cache data.
 */
public interface BookingsKey {
}
