/*
 * Serves the IMDB modules of one smart-accounting assistant as a read-only resource below that
 * assistant, in the same way as the application module manager.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes;

import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes._message._SmartAccountingAssistantIMDBModuleRQLManager;
import com.calnolio.summa.database.model.imdb.rql.IMDBModuleRQLCapable;

import java.util.stream.Collectors;

import ln.base_data.num.Int32;
import ln.imdb.DatabaseException;

import calnolio.api.rest.AbstractResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

public class SmartAccountingAssistantIMDBModuleRQLManager extends AbstractResource {

    private final SmartAccountingAssistantRQLCapable assistant;

    public SmartAccountingAssistantIMDBModuleRQLManager(SmartAccountingAssistantRQLCapable assistant) {
        super("P");
        this.assistant = assistant;
    }

    @Override
    public Resource getParentResource() {
        // The assistant given at construction is the parent, which places this resource under its
        // path.
        return assistant;
    }

    @Read
    public void read(_SmartAccountingAssistantIMDBModuleRQLManager.Read read) throws ResourceException, DatabaseException {
        // Every ID from getIMDBModules becomes a module through the current ModelRoot and is
        // gathered into a list before fillRowData runs, so lookup failures surface before any row
        // is written.
        read.setImdbModulesIterator(assistant.getIMDBModules().stream().map((Int32 i) -> new IMDBModuleRQLCapable(ModelRoot.current().getModuleInformation(i))).collect(Collectors.toList()).iterator());
        read.fillRowData();
    }

}
