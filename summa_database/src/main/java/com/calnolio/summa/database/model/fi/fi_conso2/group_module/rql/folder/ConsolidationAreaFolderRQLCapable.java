/*
 * Marker interface that joins consolidation area folders to the area's element type.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.folder;

import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;

public interface ConsolidationAreaFolderRQLCapable extends RQLConsolidationAreaElement {
  
}
