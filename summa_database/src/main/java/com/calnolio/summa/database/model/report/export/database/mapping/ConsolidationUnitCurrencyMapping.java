package com.calnolio.summa.database.model.report.export.database.mapping;

import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

/**
 * Mapping for the currencies of consolidation units.
 */
public interface ConsolidationUnitCurrencyMapping {

    /**
     * Adds the mapping of the given consolidation unit to the given display currency.
     * 
     * @param oe The consolidation unit
     * @param displayCurrency The display currency
     */
    public void addMapping(OrganisationElement oe, DisplayCurrency displayCurrency) throws Exception;
    
    /**
     * Stores all available mappings to the database.
     */
    public void finalizeMapping() throws Exception;

}
