package com.calnolio.lisa.util.development;

/**
 * Tells whether the program runs in a development environment. The shipped program is none: no
 * setting, start or property makes it one.
 */
public final class DevelopmentServiceUtil {

	private DevelopmentServiceUtil() {
	}

	public static boolean isDevelopmentEnvironment() {
		return false;
	}

	/**
	 * Whether the technical settings of assignment tables are shown to every user: only in a
	 * development environment.
	 */
	public static boolean isShowAssignmentTechnicalConfig() {
		return isDevelopmentEnvironment();
	}
}
