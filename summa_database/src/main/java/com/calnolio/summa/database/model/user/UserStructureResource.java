/*
 * Mixin for REST resources that decides structure read and write access from the current
 * SecurityManager's user and user-group workspace rights.
 */
package com.calnolio.summa.database.model.user;

import calnolio.api.rest.Resource;

public interface UserStructureResource extends Resource {

	@Override
	default boolean hasStructureReadAccess() {
		return com.calnolio.permission.SecurityManager.current().canObserveUserAndUserGroupsWorkspace();
	}

	default boolean hasStructureWriteAccess() {
		return com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace();
	}
}
