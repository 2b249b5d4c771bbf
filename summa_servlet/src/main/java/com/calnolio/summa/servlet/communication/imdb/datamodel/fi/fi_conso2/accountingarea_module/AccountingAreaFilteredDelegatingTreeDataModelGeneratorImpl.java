/*
 * Names the accounting area element generator as the type that the inherited filtered delegating
 * tree generator works from; all other behaviour comes from the base class.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.accountingarea_module;

import com.calnolio.sarah.servlet.communication.imdb.datamodel.FilteredDelegatingTreeDataModelGeneratorImpl;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaFilteredDelegatingTreeDataModelGenerator;

/**
 * Generates the accounting area data model.
 * 
 */
public class AccountingAreaFilteredDelegatingTreeDataModelGeneratorImpl
        extends FilteredDelegatingTreeDataModelGeneratorImpl
        implements AccountingAreaFilteredDelegatingTreeDataModelGenerator {

    /**
     * Returns the interface class rather than an implementation, so the base class receives a
     * type, not an instance.
     */
    @Override
    protected Class<? extends DataModelGenerator> getGeneratorClass() {
        return AccountingAreaElementDataModelGenerator.class;
    }
}
