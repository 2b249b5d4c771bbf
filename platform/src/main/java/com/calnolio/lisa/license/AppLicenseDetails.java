/*
 * Holds what a licence grants for one app as three mutable values: an installation count, a set of
 * feature names and a map from object names to allowed counts. Both count setters reject
 * negatives, so every stored count is zero or more. Features are switched on and off by adding to
 * and removing from the set, so enabling one twice keeps a single entry. equals, hashCode and
 * toString all use the three values together.
 */
package com.calnolio.lisa.license;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * What a licence grants for one app: installations, enabled features and limits.
 * New details grant one installation, no feature and no object.
 */
public class AppLicenseDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private int numberOfInstallations = 1;
	private final Set<String> enabledFeatures = new HashSet<>();
	private final Map<String, Integer> limits = new HashMap<>();

	public int getNumberOfInstallations() {
		return numberOfInstallations;
	}

	/** Sets the allowed installations; Integer.MAX_VALUE means unlimited. */
	public AppLicenseDetails numberOfInstallations(int numberOfInstallations) {
		// Zero is accepted; only a negative count throws, and the previous count then stays in
		// place.
		if (numberOfInstallations < 0) {
			throw new IllegalArgumentException("negative number of installations: " + numberOfInstallations);
		}
		this.numberOfInstallations = numberOfInstallations;
		return this;
	}

	public boolean isFeatureEnabled(@NotNull String feature) {
		return enabledFeatures.contains(feature);
	}

	public void changeFeature(@NotNull String feature, boolean enabled) {
		if (enabled) {
			enabledFeatures.add(feature);
		} else {
			enabledFeatures.remove(feature);
		}
	}

	/** The allowed number of the given object; 0 if none was set. */
	public int getCurrentLimit(@NotNull String objectName) {
		// A missing limit and an explicit 0 read the same here, but equals still tells them apart
		// because the maps differ.
		return limits.getOrDefault(objectName, 0);
	}

	public void setCurrentLimit(@NotNull String objectName, int limit) {
		if (limit < 0) {
			throw new IllegalArgumentException("negative limit for " + objectName + ": " + limit);
		}
		// Replaces any earlier limit stored under the same name.
		limits.put(objectName, limit);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AppLicenseDetails)) {
			return false;
		}
		AppLicenseDetails other = (AppLicenseDetails) o;
		return numberOfInstallations == other.numberOfInstallations && enabledFeatures.equals(other.enabledFeatures)
				&& limits.equals(other.limits);
	}

	@Override
	public int hashCode() {
		// Combines the three hashes with factor 31; new details (1 installation, empty set and
		// map, each hashing to 0) give (1*31+0)*31+0 = 961.
		return (numberOfInstallations * 31 + enabledFeatures.hashCode()) * 31 + limits.hashCode();
	}

	@Override
	public String toString() {
		return "AppLicenseDetails[installations=" + numberOfInstallations + ", features=" + enabledFeatures + ", limits="
				+ limits + "]";
	}
}
