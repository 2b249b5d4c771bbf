/*
 * Serves the list of IMDB modules that belong to one smart-accounting application as a read-only
 * resource below that application.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes;

import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes._message._SmartAccountingApplicationIMDBModuleRQLManager;
import com.calnolio.summa.database.model.imdb.rql.IMDBModuleRQLCapable;

import java.util.stream.Collectors;

import ln.base_data.num.Int32;
import ln.imdb.DatabaseException;

import calnolio.api.rest.AbstractResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

public class SmartAccountingApplicationIMDBModuleRQLManager extends AbstractResource {

    private final SmartAccountingApplicationRQLCapable application;

    public SmartAccountingApplicationIMDBModuleRQLManager(SmartAccountingApplicationRQLCapable application) {
        super("P");
        this.application = application;
    }

    @Override
    public Resource getParentResource() {
        // The application passed to the constructor is the parent, which places this resource
        // under its path.
        return application;
    }

    @Read
    public void read(_SmartAccountingApplicationIMDBModuleRQLManager.Read read) throws ResourceException, DatabaseException {
        // Each module ID is resolved through the current ModelRoot, and the results are collected
        // into a list first. All lookups therefore finish, or fail, before fillRowData writes the
        // first row.
        read.setImdbModulesIterator(application.getIMDBs().stream().map((Int32 i) -> new IMDBModuleRQLCapable(ModelRoot.current().getModuleInformation(i))).collect(Collectors.toList()).iterator());
        read.fillRowData();
    }

}
