package com.calnolio.app_descriptor;

import com.calnolio.document.locale.Locale;
import com.calnolio.document.locale.TranslatableString;

import org.jetbrains.annotations.NotNull;

/**
 * What the platform knows of an app: its id, display name, how it is integrated and how it
 * is licensed.
 */
public class AppDescriptor {

	private final AppId appId;
	private final TranslatableString displayName;
	private final AppIntegrationType appIntegrationType;
	private final AppLicense license;

	public AppDescriptor(@NotNull AppId appId, @NotNull TranslatableString displayName, @NotNull AppIntegrationType appIntegrationType,
			@NotNull AppLicense license) {
		this.appId = appId;
		this.displayName = displayName;
		this.appIntegrationType = appIntegrationType;
		this.license = license;
	}

	@NotNull
	public AppId getAppId() {
		return appId;
	}

	/** The name in the languages the app gives it. */
	@NotNull
	public TranslatableString getDisplayName() {
		return displayName;
	}

	@NotNull
	public AppIntegrationType getAppIntegrationType() {
		return appIntegrationType;
	}

	/** How the app is licensed. */
	@NotNull
	public AppLicense getLicense() {
		return license;
	}

	@Override
	public String toString() {
		return Locale.translate_en(displayName);
	}
}
