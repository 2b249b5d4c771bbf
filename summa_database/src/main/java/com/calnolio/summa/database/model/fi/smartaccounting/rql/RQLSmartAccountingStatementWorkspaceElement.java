package com.calnolio.summa.database.model.fi.smartaccounting.rql;

import com.calnolio.sarah.database.model.tree.rql.RQLDirectoryElement;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.AssistantPermissionDependant;

/**
 * This interface marks the relevant subtypes of {@link WorkspaceElement workspace elements} which can be exposed
 * in the virtual workspace tree. It is used to differentiate between proxy nodes inside this virtual tree and
 * these nodes.
 */
public interface RQLSmartAccountingStatementWorkspaceElement extends RQLDirectoryElement, AssistantPermissionDependant {
}
