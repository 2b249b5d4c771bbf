package com.calnolio.summa.shared.etl.fsa;

import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * The version of the financial warehouse a script is written for, in the form "VX.Y" (e.g. V1.1),
 * as scripts give it in their variable LN_FWHVersion.
 */
public final class LNFWHVersion implements Serializable, Comparable<LNFWHVersion> {

	private static final Pattern FORMAT = Pattern.compile("V(\\d+)\\.(\\d+)");

	public static final LNFWHVersion VERSION_1_0 = new LNFWHVersion(1, 0);
	public static final LNFWHVersion VERSION_1_1 = new LNFWHVersion(1, 1);
	/** The newest version this release supports. */
	public static final LNFWHVersion LATEST = VERSION_1_1;

	private final int major;
	private final int minor;

	private LNFWHVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	/**
	 * @throws FinancialWarehouseVerificationException if the text is not of the form "VX.Y"
	 */
	public LNFWHVersion(@NotNull String version) throws FinancialWarehouseVerificationException {
		Matcher matcher = FORMAT.matcher(version.trim());
		if (!matcher.matches()) {
			throw new FinancialWarehouseVerificationException(UIText.textDE("Ungültige LN_FWHVersion '%1', erwartet wird das Format 'VX.Y'!")
					.param("%1", Text.safeValueOf(version)).build());
		}
		this.major = Integer.parseInt(matcher.group(1));
		this.minor = Integer.parseInt(matcher.group(2));
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public boolean isAtLeast(@NotNull LNFWHVersion other) {
		return compareTo(other) >= 0;
	}

	@Override
	public int compareTo(@NotNull LNFWHVersion o) {
		return major != o.major ? Integer.compare(major, o.major) : Integer.compare(minor, o.minor);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LNFWHVersion && compareTo((LNFWHVersion) o) == 0;
	}

	@Override
	public int hashCode() {
		return major * 31 + minor;
	}

	@Override
	public String toString() {
		return "V" + major + "." + minor;
	}
}
