/*
 * Lists the IMDB modules of one consolidation application as a read-only sub-resource. An instance
 * is built by getConsolidationApplicationIMDBModulesRQLManager with that application as its parent
 * resource. Read maps each entry of getIMDBModules to an IMDBModuleRQLCapable built from
 * ModelRoot's module information, then fills the row data.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes;

import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes._message._ConsolidationApplicationIMDBModuleRQLManager;
import com.calnolio.summa.database.model.imdb.rql.IMDBModuleRQLCapable;

import java.util.stream.Collectors;

import ln.imdb.DatabaseException;

import calnolio.api.rest.AbstractResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * RQL manager for {@link ConsolidationApplicationRQLCapable#getIMDBModules()}
 */
public class ConsolidationApplicationIMDBModuleRQLManager extends AbstractResource  {

    private final ConsolidationApplicationRQLCapable application;

    public ConsolidationApplicationIMDBModuleRQLManager(ConsolidationApplicationRQLCapable application) {
        super("P");
        this.application = application;
    }

    @Override
    public Resource getParentResource() {
        return application;
    }

    @Read
    public void read(_ConsolidationApplicationIMDBModuleRQLManager.Read r) throws ResourceException, DatabaseException {
        // The mapped list is collected before the iterator is handed over, so module information
        // is looked up at read time.
        r.setImdbModulesIterator(application.getIMDBModules().stream()
                .map(ln -> new IMDBModuleRQLCapable(ModelRoot.current().getModuleInformation(ln)))
                .collect(Collectors.toList())
                .iterator());

        r.fillRowData();
    }
}
