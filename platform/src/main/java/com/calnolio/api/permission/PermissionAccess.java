/*
 * Declares adding an app permission, answered by a promise, and a synchronous permission check.
 */
package com.calnolio.api.permission;

import com.calnolio.actor.async.Promise;

public interface PermissionAccess {
	Promise<Void> addAppPermission(String permissionName, String permissionLabel, PermissionType type);
	boolean hasPermission(String permissionSuffix, boolean forAdmin);
}

