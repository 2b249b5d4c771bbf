/*
 * Exposes, under segment P of an assistant resource, the IMDB modules that the owning assistant
 * reports, with the assistant as the parent resource. read maps each module to an
 * IMDBModuleRQLCapable using the current ModelRoot's module information and writes them out.
 */
package com.calnolio.summa.database.model.workspace.rql;

import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.imdb.rql.IMDBModuleRQLCapable;
import com.calnolio.summa.database.model.workspace.rql._message._AssistantIMDBModuleRQLManager;

import java.util.stream.Collectors;

import ln.imdb.DatabaseException;

import calnolio.api.rest.AbstractResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

public class AssistantIMDBModuleRQLManager extends AbstractResource {
    
    public AssistantIMDBModuleRQLManager(AssistantRQLCapable owner) {
        super("P");
        this.owner = owner;
    }
    
    @Override
    public Resource getParentResource() { return this.owner; }
    
    private final AssistantRQLCapable owner;
    
    
    @Read
    public void read(_AssistantIMDBModuleRQLManager.Read read)
            throws ResourceException, DatabaseException {
        // Collecting into a list first resolves all module information before fillRowData writes
        // any rows.
        read.setImdbModulesIterator(
                this.owner.getIMDBModules().stream()
                        .map(i -> new IMDBModuleRQLCapable(ModelRoot.current().getModuleInformation(i)))
                        .collect(Collectors.toList()).iterator());
        read.fillRowData();
    }
}
