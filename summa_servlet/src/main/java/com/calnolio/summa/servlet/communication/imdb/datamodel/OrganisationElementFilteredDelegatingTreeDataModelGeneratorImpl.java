/*
 * Tree data model generator that filters and delegates, specialised only by naming
 * OrganisationElementDataModelGenerator as its generator type.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.sarah.servlet.communication.imdb.datamodel.FilteredDelegatingTreeDataModelGeneratorImpl;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementFilteredDelegatingTreeDataModelGenerator;

/**
 * Implementation of {@link OrganisationElementFilteredDelegatingTreeDataModelGenerator}
 */
public class OrganisationElementFilteredDelegatingTreeDataModelGeneratorImpl
        extends FilteredDelegatingTreeDataModelGeneratorImpl
        implements OrganisationElementFilteredDelegatingTreeDataModelGenerator {

    /**
     * The inherited base class reads this type, and it is the only thing this class changes.
     */
    @Override
    protected Class<? extends DataModelGenerator> getGeneratorClass() {
        return OrganisationElementDataModelGenerator.class;
    }
}
