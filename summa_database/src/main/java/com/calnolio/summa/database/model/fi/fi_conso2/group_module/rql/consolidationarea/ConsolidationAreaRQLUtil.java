/*
 * Converts between a financial area's currency conversions and the exchange rate table rows of
 * consolidation area requests. For reading, it builds an iterator that walks the active and then
 * the inactive conversions and writes each one into a single caller-supplied row. For updating, it
 * resolves each referenced table by object ID and replaces the area's conversion list in one call.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea._message._ConsolidationAreaRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion.CurrencyConversionRQLCapable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.ResourceNotFoundException;

public class ConsolidationAreaRQLUtil {

    /**
     * Iterates active conversions first, then inactive ones, reusing the given row object for every element.
     */
    public static Iterator<_ConsolidationAreaRQLCapable.Read.ExchangeRateTables> getExchangeTablesIteratorForRead(
            final FinancialArea financialArea, final _ConsolidationAreaRQLCapable.Read.ExchangeRateTables exchangeRateTables) {
        // The instance initializer captures the row and opens both conversion iterators once, when
        // the anonymous iterator is built.
        return new Iterator<_ConsolidationAreaRQLCapable.Read.ExchangeRateTables>() {

            _ConsolidationAreaRQLCapable.Read.ExchangeRateTables row;
            Iterator<CurrencyConversion> activeConversions;
            Iterator<CurrencyConversion> inactiveConversions;

            {
                row = exchangeRateTables;
                activeConversions = financialArea.getCurrencySupport().getActiveCurrencyConversions().iterator();
                inactiveConversions = financialArea.getCurrencySupport().getInactiveCurrencyConversions().iterator();
            }

            @Override
            public boolean hasNext() {
                return (activeConversions.hasNext() || inactiveConversions.hasNext());
            }

            @Override
            public _ConsolidationAreaRQLCapable.Read.ExchangeRateTables next() {
                CurrencyConversion conversion;
                // The active iterator is drained first, and next() falls through to the inactive
                // one only when the active one is empty. Calling next() after hasNext() is false
                // therefore ends in the inactive iterator's own next().
                if (activeConversions.hasNext()) {
                    conversion = activeConversions.next();
                    row.setExchangeRateTable(conversion);
                    row.setEnabled(true);
                } else {
                    conversion = inactiveConversions.next();
                    row.setExchangeRateTable(conversion);
                    row.setEnabled(false);
                }
                // The same row instance is returned on every call, so a caller must use its
                // contents before calling next() again.
                return row;
            }
        };
    }

    public static void updateConsolidationAreaExchangeRates(
            final ConsolidationArea consolidationArea,
            final _ConsolidationAreaRQLCapable.Update.ExchangeRateTables exchangeRateTables) throws ResourceException {
        // All IDs are resolved into a local list before anything is written, so one unknown ID
        // throws and leaves the area's conversions unchanged. An empty request sets an empty list,
        // and duplicates are kept in request order.
        List<CurrencyConversion> conversions = new ArrayList<>();
        // The loop advances the request's row cursor until next() returns false.
        while (exchangeRateTables.next()) {
            CurrencyConversionRQLCapable exchangeRateTable = exchangeRateTables.getExchangeRateTable();
            CurrencyConversion currencyConversion;
            try {
                currencyConversion = (CurrencyConversion) IdentifiableManager.current().getIdentifiable(exchangeRateTable.getObjectID());
            } catch (IdentifiableNotFoundException e) {
                // IdentifiableNotFoundException is turned into a REST not-found error that carries
                // the missing object ID.
                throw ResourceNotFoundException.identifiableNotFound(exchangeRateTable.getObjectID());
            }
            conversions.add(currencyConversion);
        }
        consolidationArea.getCurrencySupport().setCurrencyConversions(conversions);
    }

}
