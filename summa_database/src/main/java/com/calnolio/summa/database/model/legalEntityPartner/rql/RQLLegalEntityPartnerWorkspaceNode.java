/*
 * Joins the hierarchy element type with the partner read and write permission checks.
 */
package com.calnolio.summa.database.model.legalEntityPartner.rql;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

public interface RQLLegalEntityPartnerWorkspaceNode
  extends RQLHierarchyElement, LegalEntityStructurePermissionDependant
{
}
