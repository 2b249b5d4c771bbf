package com.calnolio.platform_api;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers shared by the platform and its apps.
 */
public final class PlatformUtils {

	private PlatformUtils() {
	}

	/**
	 * The name of a permission of an app: the app's object ID and the permission's own name, so that one
	 * name stands for a distinct permission in every app.
	 */
	@NotNull
	public static String createPermissionName(long appOid, @NotNull String permission) {
		return appOid + "." + permission;
	}
}
