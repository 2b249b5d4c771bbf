package com.calnolio.lisa.license;

import java.io.Serializable;
import java.util.regex.Pattern;

import ln.base_data.locale.LanguageTag;
import ln.base_data.text.Name;
import ln.base_data.time.point.UTC_MS;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One revision of a stored licence: what it grants from a point in time on.
 * A revision made here is new until it has been stored and read back (the flag is not serialized).
 */
public class LicenseRevision implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The form of a customer ID: letters, digits and hyphens. */
	public static final Pattern CUSTOMER_ID_PATTERN = Pattern.compile("[A-Za-z0-9-]+");

	private final int revisionNumber;
	private final UTC_MS validFrom;
	private final Name createdBy;
	private LicenseType licenseType = LicenseType.NO_LICENSE;
	private String emailAddress;
	private LanguageTag emailLanguage = LanguageTag.NIL;
	private transient boolean newRevision = true;
	/** Further values of the revision by key (e.g. licence owner, contract type, licensed modules and apps). */
	private final java.util.HashMap<String, Object> properties = new java.util.HashMap<>();

	public LicenseRevision(int revisionNumber, @NotNull UTC_MS validFrom, @NotNull Name createdBy) {
		this.revisionNumber = revisionNumber;
		this.validFrom = validFrom;
		this.createdBy = createdBy;
	}

	/** The next revision: a copy of this one with the next number, valid from the given time. */
	@NotNull
	public LicenseRevision createNewRevision(@NotNull UTC_MS validFrom, @NotNull Name createdBy) {
		LicenseRevision next = new LicenseRevision(revisionNumber + 1, validFrom, createdBy);
		next.licenseType = licenseType;
		next.emailAddress = emailAddress;
		next.emailLanguage = emailLanguage;
		next.properties.putAll(properties);
		return next;
	}

	/** The value stored under the key; null if none. */
	@Nullable
	public Object getProperty(@NotNull String key) {
		return properties.get(key);
	}

	/** Stores the value (null removes it); values must be serializable to be kept with the licence. */
	public void setProperty(@NotNull String key, @Nullable Object value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	public boolean hasProperty(@NotNull String key) {
		return properties.containsKey(key);
	}

	public void setLicenseType(@NotNull LicenseType licenseType) {
		this.licenseType = licenseType;
	}

	public void setEmailAddress(@Nullable String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setEmailLanguage(@NotNull LanguageTag emailLanguage) {
		this.emailLanguage = emailLanguage;
	}

	public int getRevisionNumber() {
		return revisionNumber;
	}

	@NotNull
	public UTC_MS getValidFrom() {
		return validFrom;
	}

	@NotNull
	public Name getCreatedBy() {
		return createdBy;
	}

	public boolean isNewRevision() {
		return newRevision;
	}

	@NotNull
	public LicenseType getLicenseType() {
		return licenseType;
	}

	@Nullable
	public String getEmailAddress() {
		return emailAddress;
	}

	@NotNull
	public LanguageTag getEmailLanguage() {
		return emailLanguage;
	}

	@Override
	public String toString() {
		return "LicenseRevision #" + revisionNumber + " from " + validFrom + " (" + licenseType + ")";
	}
}
