/*
 * Represents a version as three ints plus a label that is never null (null becomes ""), parsed
 * from and written back to the same text form. Ordering uses only the three numbers, while equals
 * also compares the label. Two versions that differ only in their label therefore compare as 0 yet
 * are unequal. hashCode leaves the label out, which stays consistent with equals.
 */
package com.calnolio.lisa.util;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A software version "major.minor.patch", optionally followed by "-label". The persistent form
 * is the same text; a missing part counts as 0. Versions order by major, minor and patch.
 */
public final class SoftwareVersion implements Comparable<SoftwareVersion>, Serializable {

	private static final long serialVersionUID = 1L;

	private final int majorVersion;
	private final int minorVersion;
	private final int patchVersion;
	private final String releaseLabel;

	public SoftwareVersion(int majorVersion, int minorVersion, int patchVersion, @Nullable String releaseLabel) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.patchVersion = patchVersion;
		this.releaseLabel = releaseLabel == null ? "" : releaseLabel;
	}

	/**
	 * Reads the form made by {@link #toPersistent()}; null or empty text gives version 0.0.0.
	 *
	 * @throws IllegalArgumentException if a number part isn't a number
	 */
	@NotNull
	public static SoftwareVersion fromPersistent(@Nullable String text) {
		if (text == null || text.trim().isEmpty()) {
			return new SoftwareVersion(0, 0, 0, null);
		}
		String value = text.trim();
		String label = null;
		// Only the first dash splits the text: "1.2.3-rc-1" gives the label "rc-1", and "1.2-"
		// gives an empty label, which toPersistent then writes without a dash.
		int dash = value.indexOf('-');
		if (dash >= 0) {
			label = value.substring(dash + 1);
			value = value.substring(0, dash);
		}
		String[] parts = value.split("\\.");
		int[] numbers = new int[3];
		for (int i = 0; i < Math.min(parts.length, 3); i++) {
			try {
				numbers[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("no software version: " + text, e);
			}
		}
		return new SoftwareVersion(numbers[0], numbers[1], numbers[2], label);
	}

	@NotNull
	public String toPersistent() {
		// All three numbers are always written, so "4.1" read in and written back becomes "4.1.0".
		return getTechnicalName() + (releaseLabel.isEmpty() ? "" : "-" + releaseLabel);
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public int getPatchVersion() {
		return patchVersion;
	}

	@NotNull
	public String getReleaseLabel() {
		return releaseLabel;
	}

	/** "major.minor.patch" */
	@NotNull
	public String getTechnicalName() {
		return majorVersion + "." + minorVersion + "." + patchVersion;
	}

	/** The older two-part form "major.minor". */
	@NotNull
	public String getLegacyTechnicalName() {
		return majorVersion + "." + minorVersion;
	}

	@Override
	public int compareTo(@NotNull SoftwareVersion o) {
		int c = Integer.compare(majorVersion, o.majorVersion);
		if (c == 0) {
			c = Integer.compare(minorVersion, o.minorVersion);
		}
		return c != 0 ? c : Integer.compare(patchVersion, o.patchVersion);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SoftwareVersion && compareTo((SoftwareVersion) o) == 0
				&& releaseLabel.equals(((SoftwareVersion) o).releaseLabel);
	}

	@Override
	public int hashCode() {
		// The label is left out of the hash; equal versions always share the three numbers, so
		// they still hash alike.
		return (majorVersion * 31 + minorVersion) * 31 + patchVersion;
	}

	@Override
	public String toString() {
		return toPersistent();
	}
}
