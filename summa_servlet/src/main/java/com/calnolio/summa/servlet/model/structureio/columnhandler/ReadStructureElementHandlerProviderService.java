/*
 * Service type of which several instances may be registered, each supplying a non-null list of
 * element handler creators.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import java.util.List;

import ln.base_lang.MultipleInstancesAllowedService;

import org.jetbrains.annotations.NotNull;

public interface ReadStructureElementHandlerProviderService extends MultipleInstancesAllowedService {
    @NotNull List<ColumnHandlerProviderService.ElementHandlerCreator> getElementHandlerCreator();
}
