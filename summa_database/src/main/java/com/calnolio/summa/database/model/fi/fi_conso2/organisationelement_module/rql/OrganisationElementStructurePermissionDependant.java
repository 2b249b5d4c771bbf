/*
 * Default permission checks for organisation element structure resources. Reading needs the
 * show-consolidation-hierarchy permission or value read access, and writing needs the
 * create-and-modify permission of the current security manager.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql;

import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.shared.SummaPermissions;

import calnolio.api.rest.Resource;

public interface OrganisationElementStructurePermissionDependant extends Resource {

	@Override
	default boolean hasStructureReadAccess() {
		return SecurityManager.current().hasPermission(SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY) || hasValueReadAccess();
	}

	default boolean hasStructureWriteAccess() {
		return SecurityManager.current().hasPermission(SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY);
	}
}
