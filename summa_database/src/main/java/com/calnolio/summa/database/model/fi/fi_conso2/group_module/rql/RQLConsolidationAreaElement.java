/*
 * Permission checks for consolidation area elements exposed as REST resources. Each check asks the
 * current SecurityManager for an access permission built from the element's object ID. Read checks
 * pass false as the first flag and write checks pass true; the second flag is always false. The
 * structure checks override the SHOW/MODIFY defaults of
 * ConsolidationAreaStructurePermissionDependant, so they require the same permissions as the value
 * checks.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql;

import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.shared.SummaPermissions;

/**
 * Rest capable element
 */
public interface RQLConsolidationAreaElement
		extends
			DefaultIdentifableBasedResource, ConsolidationAreaStructurePermissionDependant {

	@Override
	public default boolean hasValueReadAccess() {
		return com.calnolio.permission.SecurityManager . current() . hasPermission( SummaPermissions . createConsolidationAreaAccessPermission( getObjectID(), false, false ) );
	}

	@Override
	public default boolean hasValueWriteAccess() {
		return com.calnolio.permission.SecurityManager . current() . hasPermission( SummaPermissions . createConsolidationAreaAccessPermission( getObjectID(), true, false ) );
	}

	@Override
	public default boolean hasStructureReadAccess() {
		// This is cast to ConsolidationAreaElement, so an implementor that is not one fails here
		// with a ClassCastException.
		final ConsolidationAreaElement it = ( ConsolidationAreaElement ) this;
		return com.calnolio.permission.SecurityManager . current() . hasPermission( SummaPermissions . createConsolidationAreaAccessPermission( it . getObjectID(), false, false ) );
	}

	@Override
	public default boolean hasStructureWriteAccess() {
		final ConsolidationAreaElement it = ( ConsolidationAreaElement ) this;
		return com.calnolio.permission.SecurityManager . current() . hasPermission( SummaPermissions . createConsolidationAreaAccessPermission( it . getObjectID(), true, false ) );
	}

}
