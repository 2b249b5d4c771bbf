package com.calnolio.sarah.database.model.workspace;

import com.calnolio.identifiable.database.model.Identifiable;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * A workspace that a permission opens.
 */
public interface PermissionDependentWorkspace extends Identifiable {

	/**
	 * @param write whether the permission to change (true) or to see (false) is meant
	 */
	@NotNull
	Permission getPermission(boolean write);
}
