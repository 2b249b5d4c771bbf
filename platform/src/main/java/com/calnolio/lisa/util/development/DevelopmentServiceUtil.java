package com.calnolio.lisa.util.development;

/**
 * Tells whether the program runs in a development environment: the system property
 * "calnolio.development" is "true".
 */
public final class DevelopmentServiceUtil {

	public static final String DEVELOPMENT_PROPERTY = "calnolio.development";

	private DevelopmentServiceUtil() {
	}

	public static boolean isDevelopmentEnvironment() {
		return Boolean.getBoolean(DEVELOPMENT_PROPERTY);
	}

	/**
	 * Whether the technical settings of assignment tables are shown to every user: only in a
	 * development environment with the system property "calnolio.showAssignmentTechnicalConfig" set.
	 */
	public static boolean isShowAssignmentTechnicalConfig() {
		return isDevelopmentEnvironment() && Boolean.getBoolean("calnolio.showAssignmentTechnicalConfig");
	}
}
