/*
 * Default structure read check: it casts the resource to Identifiable and asks the current
 * SecurityManager for the section access permission built from its object ID.
 */
package com.calnolio.summa.database.model.financial.rql.financialpositionmodel;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.shared.SummaPermissions;

import calnolio.api.rest.Resource;

public interface FinancialPositionModelStructureReadPermissionable extends Resource {

	default boolean hasStructureReadAccess() {
		return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(((Identifiable) this).getObjectID()));
	}

}
