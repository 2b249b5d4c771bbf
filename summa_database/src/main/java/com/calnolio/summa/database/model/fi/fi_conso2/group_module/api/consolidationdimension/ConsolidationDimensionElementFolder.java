/*
 * Persistent folder type that joins the consolidation area element contract with group folder RQL
 * capabilities and adds no members.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension;

import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.folder.GroupFolderRQLCapable;

import ln.imdb.Persistent;

@Persistent
public interface ConsolidationDimensionElementFolder extends ConsolidationAreaElement, GroupFolderRQLCapable {
}
