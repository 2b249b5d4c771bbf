/*
 * Names the consolidation area element generator as the type that the inherited filtered
 * delegating tree generator works from; all other behaviour comes from the base class.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.group_module;

import com.calnolio.sarah.servlet.communication.imdb.datamodel.FilteredDelegatingTreeDataModelGeneratorImpl;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaFilteredDelegatingTreeDataModelGenerator;

/**
 * Generates the consolidation area data model.
 * 
 */
public class ConsolidationAreaFilteredDelegatingTreeDataModelGeneratorImpl
        extends FilteredDelegatingTreeDataModelGeneratorImpl
        implements ConsolidationAreaFilteredDelegatingTreeDataModelGenerator {

    /**
     * Returns the interface class rather than an implementation, so the base class receives a
     * type, not an instance.
     */
    @Override
    protected Class<? extends DataModelGenerator> getGeneratorClass() {
        return ConsolidationAreaElementDataModelGenerator.class;
    }
}
