/*
 * Lists the separately licensed modules, each with a German display name and a technical name
 * derived from its constant name. It also records which base modules each module builds on.
 * LN_BASIS is the root, FI_BASIS builds on it, and the finance modules build on both.
 */
package com.calnolio.lisa.license;

import java.util.Locale;

import ln.base_data.text.Text;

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
	CLOUD_ROUTER("Cloud-Router"),
	SMART_ACCOUNTING("Smart Accounting");

	private final String displayName;

	LicenseModule(@NotNull String displayName) {
		this.displayName = displayName;
	}

	/** The stable name used in stored data and messages, e.g. "fi_basis". */
	@NotNull
	public Text getTechnicalName() {
		// Lower-casing with Locale.ROOT keeps the name independent of the default locale;
		// FI_CONSOLIDATION_2 gives "fi_consolidation_2".
		return Text.safeValueOf(name().toLowerCase(Locale.ROOT));
	}

	@NotNull
	public ln.base_data.i18n.UIText getDisplayName() {
		return ln.base_data.i18n.UIText.DE(displayName);
	}

	/** Whether this module builds on the given one (which must then be licensed too). */
	public boolean inferiorModulesContainGivenLicenseModule(@NotNull LicenseModule module) {
		// No module counts as building on itself: FI_BASIS given FI_BASIS is false. FI_BUDGETING
		// given FI_BASIS is true, and CRM given FI_BASIS is false.
		switch (this) {
		case LN_BASIS:
			return false;
		case FI_BASIS:
			return module == LN_BASIS;
		case FI_CONSOLIDATION:
		case FI_CONSOLIDATION_2:
		case FI_BUDGETING:
		case FAST_CLOSE:
		case GROUP_REPORTING:
		case E_BALANCE:
		case ERIC_SERVICE:
		case POWER_IMPORT:
		case DRILLDOWN:
		case SMART_ACCOUNTING:
			return module == LN_BASIS || module == FI_BASIS;
		// Covers every constant not listed above (CRM, ADAM, WEB_CLIENT and so on), including any
		// added later, which then builds on LN_BASIS only.
		default:
			return module == LN_BASIS;
		}
	}
}
