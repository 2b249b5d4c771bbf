/*
 * Declares the persistent root element of a consolidation area tree, which owns two fixed folders
 * and can be renamed.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.api;

import com.calnolio.identifiable.database.model.util.DescriptionSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.group.GroupRQLCapable;

import ln.base_data.text.NameData;
import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;

@Persistent
public interface Group extends ConsolidationAreaElement, GroupRQLCapable, DescriptionSupportHolder {

    @NotNull
    ConsolidationDimensionFolder getFixConsolidationDimensionFolder();

    @NotNull
    ConsolidationAreaFolder getFixConsolidationAreaFolder();

    /**
     * Takes NameData, unlike the facade's factories, which also take a parent.
     */
    void setName(NameData newName);
}
