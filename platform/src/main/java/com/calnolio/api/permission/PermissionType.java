package com.calnolio.api.permission;

/**
 * Whether an app permission grants reading or writing.
 */
public enum PermissionType {
	READ,
	WRITE
}
