package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql;

import com.calnolio.sarah.database.model.tree.rql.RQLDirectoryElement;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.AssistantPermissionDependant;

/**
 * As a superinterface to all workspace items of the consolidated financial statement, this
 * interface is a tag interface that can be used to distinguish the nodes
 * exposed in the rest api.
 *
 * No more methods are exposed via this interface.
 */
public interface RQLConsolidatedStatementWorkspace extends RQLDirectoryElement, AssistantPermissionDependant {
	// Intentionally left blank.
}
