/*
 * Persistent group folder that is both a consolidation area element and exposed through the group
 * folder REST operations.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.folder;

import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;

import ln.imdb.Persistent;

@Persistent
public interface GroupFolder extends ConsolidationAreaElement, GroupFolderRQLCapable {

  /**
   * Reports whether this folder is the root of its hierarchy.
   */
  public boolean isRoot();
}
