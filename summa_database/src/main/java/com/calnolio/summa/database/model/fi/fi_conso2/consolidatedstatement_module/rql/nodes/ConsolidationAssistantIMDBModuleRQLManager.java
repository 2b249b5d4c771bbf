/*
 * Exposes the IMDB modules of one consolidation assistant as a readable resource. The owning
 * ConsolidationAssistantRQLCapable is passed in at construction and serves as the parent resource.
 * On read, its module UIDs are resolved through the current ModelRoot into IMDBModuleRQLCapable
 * wrappers, which feed the container's module iterator before row data is filled.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes;

import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes._message._ConsolidationAssistantIMDBModuleRQLManager;
import com.calnolio.summa.database.model.imdb.rql.IMDBModuleRQLCapable;

import java.util.stream.Collectors;

import ln.imdb.DatabaseException;

import calnolio.api.rest.AbstractResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * Befüllt die Collection der IMDB-Module aus {@link _ConsolidationAssistantIMDBModuleRQLManager} mit den
 * IMDB-Modulen des zugehörigen Konsolidierungsassistenten.
 *
 */
public class ConsolidationAssistantIMDBModuleRQLManager extends AbstractResource
{

    /**
     * Assistant whose module UIDs are listed; it is also returned as the parent resource, so this
     * manager sits beneath it in the resource tree.
     */
    private final ConsolidationAssistantRQLCapable capable;

    /**
     * Im Konstruktor wird als {@code typeExtenderID} {@literal P} gewählt.
     *
     * @param capable der Konsolidierungsassistent, dessen IMDB-Module geliefert werden
     */
    public ConsolidationAssistantIMDBModuleRQLManager(ConsolidationAssistantRQLCapable capable) {
        super("P");
        this.capable = capable;
    }

    @Override
    public Resource getParentResource() {
        return capable;
    }

    @Read
    public void read(_ConsolidationAssistantIMDBModuleRQLManager.Read container) throws ResourceException, DatabaseException {
        // The wrappers are collected into a list before the iterator is taken, so every UID is
        // resolved against ModelRoot.current() during this call, not later while rows are
        // consumed.
        container.setImdbModulesIterator(capable.getIMDBModules().stream().map(uid ->
            new IMDBModuleRQLCapable(ModelRoot.current().getModuleInformation(uid))).collect(Collectors.toList()).iterator()
        );
        container.fillRowData();
    }
}
