package com.calnolio.summa.database.model.fi.fi_currency2.api;

/**
 * Marker interface for business events carrying historical rates.
 */
public interface HistoricalRateCarryingBusinessEvent{
}
