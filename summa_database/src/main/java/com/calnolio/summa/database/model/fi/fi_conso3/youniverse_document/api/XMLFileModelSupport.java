/*
 * Two-way XML mapping with a shared context object: importXML may receive a null element, while
 * exportXML always gets a non-null one.
 */
package com.calnolio.summa.database.model.fi.fi_conso3.youniverse_document.api;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XMLFileModelSupport<T> {

    void importXML(@Nullable LNElement pElement, @NotNull T pContext);

    void exportXML(@NotNull LNElement pElement, @NotNull T pContext);

}
