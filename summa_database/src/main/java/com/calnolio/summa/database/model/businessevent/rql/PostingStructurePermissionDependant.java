/*
 * Grants structure read or write access only when the current security context holds the matching
 * booking permission (journal viewing for reads, the create-modify-delete permission for writes)
 * and the resource's own value access check also succeeds.
 */
package com.calnolio.summa.database.model.businessevent.rql;

import com.calnolio.summa.shared.SummaPermissions;

import calnolio.api.rest.Resource;

public interface PostingStructurePermissionDependant extends Resource
{

	@Override
	default boolean hasStructureReadAccess()
	{
		return com.calnolio.permission.SecurityManager.current()
			.hasPermission(SummaPermissions.BookingPermissions.SHOW_JOURNAL)
			&& hasValueReadAccess();
	}

	default boolean hasStructureWriteAccess()
	{
		return com.calnolio.permission.SecurityManager.current()
			.hasPermission(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES)
			&& hasValueWriteAccess();
	}
}
