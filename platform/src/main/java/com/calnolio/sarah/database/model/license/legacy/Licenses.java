package com.calnolio.sarah.database.model.license.legacy;

/**
 * The legacy licence information of a model. It is no longer handed out: {@link #validatePermission(Licenses)}
 * refuses every request for it.
 */
public class Licenses {

	/** Whether the licence information may be handed out; the legacy form never may. */
	public static boolean validatePermission(Licenses licenses) {
		return false;
	}
}
