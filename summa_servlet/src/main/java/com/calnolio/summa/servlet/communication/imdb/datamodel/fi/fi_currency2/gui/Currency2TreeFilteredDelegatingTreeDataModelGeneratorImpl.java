/*
 * Points the inherited filtered delegating generator at Currency2TreeDataModelGenerator, whose
 * implementation in this package supplies the currency tree and its filter.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_currency2.gui;

import com.calnolio.sarah.servlet.communication.imdb.datamodel.FilteredDelegatingTreeDataModelGeneratorImpl;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeFilteredDelegatingTreeDataModelGenerator;

/**
 * Generates the currency tree data model.
 * 
 */
public class Currency2TreeFilteredDelegatingTreeDataModelGeneratorImpl
        extends FilteredDelegatingTreeDataModelGeneratorImpl
        implements Currency2TreeFilteredDelegatingTreeDataModelGenerator {

    /**
     * Returns the interface type rather than the implementation class.
     */
    @Override
    protected Class<? extends DataModelGenerator> getGeneratorClass() {
        return Currency2TreeDataModelGenerator.class;
    }
}
