package com.calnolio.lisa.spi;

import com.calnolio.lisa.util.SoftwareVersion;

import org.jetbrains.annotations.NotNull;

/**
 * The version of the running software: the system property "calnolio.softwareVersion" where set,
 * else the implementation version in the manifest of the jar this class comes from.
 */
public final class VersionService {

	public static final String VERSION_PROPERTY = "calnolio.softwareVersion";

	private VersionService() {
	}

	@NotNull
	public static SoftwareVersion getSoftwareVersion() {
		String version = System.getProperty(VERSION_PROPERTY);
		if (version == null) {
			Package p = VersionService.class.getPackage();
			version = p == null ? null : p.getImplementationVersion();
		}
		return SoftwareVersion.fromPersistent(version);
	}
}
