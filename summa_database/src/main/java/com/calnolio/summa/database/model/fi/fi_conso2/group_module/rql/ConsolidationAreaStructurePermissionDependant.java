package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql;

import com.calnolio.summa.shared.SummaPermissions;

import calnolio.api.rest.Resource;

/**
 * Definition of permissions for consolidation area elements
 */
public interface ConsolidationAreaStructurePermissionDependant extends Resource {

	@Override
	public default boolean hasStructureReadAccess() {
		return com.calnolio.permission.SecurityManager . current() . hasPermission( SummaPermissions . ConsolidatonAreaPermissions . SHOW_CONSOLIDATION_AREA ) || hasValueReadAccess();
	}

	/**
	 * Returns whether the user has write access to the structure element or not
	 * @return true if the user has write access to the structure element, false otherwise
	 */
	public default boolean hasStructureWriteAccess() {
		// Needs MODIFY_CONSOLIDATION_AREA only. Value write access does not grant it.
		return com.calnolio.permission.SecurityManager . current() . hasPermission( SummaPermissions . ConsolidatonAreaPermissions . MODIFY_CONSOLIDATION_AREA );

	}

}
