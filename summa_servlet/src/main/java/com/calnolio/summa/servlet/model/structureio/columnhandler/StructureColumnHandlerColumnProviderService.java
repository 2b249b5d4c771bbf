/*
 * Service interface that lets plug-ins add columns to StructureColumnHandler; several
 * implementations may coexist, each supplying column creators.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import java.util.List;

import ln.base_lang.MultipleInstancesAllowedService;

import org.jetbrains.annotations.NotNull;

public interface StructureColumnHandlerColumnProviderService extends MultipleInstancesAllowedService {

    @NotNull
    List<ColumnCreator> getColumnHandlerCreators();

    @FunctionalInterface
    interface ColumnCreator {
        Column createColumn();
    }
}
