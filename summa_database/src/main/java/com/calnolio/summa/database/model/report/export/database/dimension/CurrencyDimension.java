package com.calnolio.summa.database.model.report.export.database.dimension;

import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

import java.util.Map;

/**
 * Dimension containing all available currencies.
 */
public interface CurrencyDimension {
    
    /**
     * Get the currencies list in the database, if necessary create one first.
     * 
     * @return A map mapping database UIDs to the exported currency numbers.
     */
    public Map<String, String> getOrCreateCurrencyDimension() throws DBExportException;

    /**
     * Updates a currency in the database with the given display currency.
     * 
     * @param currencies The currencies currently contained in the database.
     * @param uid The uid of the currency in the database.
     * @param displayCurrency The updated display currency
     */
    public void updateCurrency(Map<String, String> currencies, String uid, DisplayCurrency displayCurrency) throws DBExportException;

    /**
     * Insert the given currency to the database.
     * 
     * @param displayCurrency The display currency which should be inserted to the database.
     */
    public void insertCurrency(DisplayCurrency displayCurrency) throws DBExportException;

    /**
     * Deletes the currencies that are contained in the map which was given in the last
     * getOrCreateCurrencyDimension(..) call but not in the given map. The currencies are also
     * deleted in <b>lnDataDimension</b>.
     * 
     * @param currencies The currency list actually contained in the database.
     * @throws DBExportException
     */
    public void deleteRemainingCurrencies(Map<String, String> currencies) throws DBExportException;

}
