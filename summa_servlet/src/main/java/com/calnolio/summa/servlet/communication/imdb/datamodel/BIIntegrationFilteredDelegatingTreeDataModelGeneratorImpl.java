/*
 * Binds the shared filtered delegating tree generator to the BI integration data by reporting the
 * BIIntegrationDataModelGenerator interface as its generator class. All other behaviour comes from
 * the superclass.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.sarah.servlet.communication.imdb.datamodel.FilteredDelegatingTreeDataModelGeneratorImpl;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.BIIntegrationDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.BIIntegrationFilteredDelegatingTreeDataModelGenerator;

public class BIIntegrationFilteredDelegatingTreeDataModelGeneratorImpl
        extends FilteredDelegatingTreeDataModelGeneratorImpl
        implements BIIntegrationFilteredDelegatingTreeDataModelGenerator {

    /**
     * Constructor.
     */
    public BIIntegrationFilteredDelegatingTreeDataModelGeneratorImpl() {
    }

    /* (non-Javadoc)
     * @see com.calnolio.sarah.servlet.communication.imdb.datamodel.FilteredDelegatingTreeDataModelGeneratorImpl#getGeneratorClass()
     */
    @Override
    protected Class<? extends DataModelGenerator> getGeneratorClass() {
        // Returns the shared interface type, not BIIntegrationDataModelGeneratorImpl.
        return BIIntegrationDataModelGenerator.class;
    }
}
