package com.calnolio.lisa.license;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * The separately licensed parts of the product.
 */
public enum LicenseModule {
	LN_BASIS("Basis"),
	FI_BASIS("Finanzbasis"),
	FI_CONSOLIDATION("Konsolidierung"),
	FI_CONSOLIDATION_2("Konsolidierung 2"),
	FI_BUDGETING("Planung"),
	FAST_CLOSE("Fast Close"),
	GROUP_REPORTING("Konzernberichtswesen"),
	E_BALANCE("E-Bilanz"),
	ERIC_SERVICE("ERiC-Dienst"),
	POWER_IMPORT("Power-Import"),
	DRILLDOWN("Drill-Down"),
	ADAM("Adam"),
	CRM("CRM"),
	WEB_CLIENT("Web-Client"),
	TEST_SYSTEM("Testsystem"),
	UPDATE_SERVER("Update-Server"),
	ACTIVATION_SERVER("Aktivierungsserver"),
	CLOUD_ROUTER("Cloud-Router");

	private final String displayName;

	LicenseModule(@NotNull String displayName) {
		this.displayName = displayName;
	}

	/** The stable name used in stored data, e.g. "fi_basis". */
	@NotNull
	public String getTechnicalName() {
		return name().toLowerCase(Locale.ROOT);
	}

	@NotNull
	public String getDisplayName() {
		return displayName;
	}
}
