/*
 * Default structure write check that grants access whenever the current user holds the
 * workspace-manager customizing permission, whichever resource implements it.
 */
package com.calnolio.summa.database.model.financial.rql.financialpositionmodel;

import com.calnolio.sarah.shared.misc.SarahPermissions;

import calnolio.api.rest.Resource;

public interface FinancialPositionModelStructureWritePermissionable extends Resource {

	default boolean hasStructureWriteAccess() {
		return com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.CustomizingPermissions.ConfigureWorkspaceManager);
	}
	
}
