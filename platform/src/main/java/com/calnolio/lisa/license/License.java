package com.calnolio.lisa.license;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * What a verified licence grants: its modules. Every check answers from the modules alone,
 * so a licence without modules (NONE) allows nothing.
 */
public final class License implements Serializable {

	private static final long serialVersionUID = 1L;

	/** No licence: every check fails. */
	public static final License NONE = new License(EnumSet.noneOf(LicenseModule.class));

	private final Set<LicenseModule> licenseModules;
	private final ln.base_data.text.Text serialID;

	/**
	 * @param licenseModules the modules a verified licence grants
	 */
	public License(@NotNull Set<LicenseModule> licenseModules) {
		this(licenseModules, ln.base_data.text.Text.NIL);
	}

	/**
	 * @param serialID the serial number of the licence; NIL for none
	 */
	public License(@NotNull Set<LicenseModule> licenseModules, @NotNull ln.base_data.text.Text serialID) {
		this.licenseModules = licenseModules.isEmpty() ? EnumSet.noneOf(LicenseModule.class) : EnumSet.copyOf(licenseModules);
		this.serialID = serialID;
	}

	/** The serial number of the licence; NIL for none. */
	@NotNull
	public ln.base_data.text.Text getSerialID() {
		return serialID;
	}

	@NotNull
	public Set<LicenseModule> getLicenseModules() {
		return Collections.unmodifiableSet(licenseModules);
	}

	public boolean hasModule(@NotNull LicenseModule module) {
		return licenseModules.contains(module);
	}

	/** Whether this installation issues the licences of others (it activates them). */
	public boolean isLicenseServer() {
		return hasModule(LicenseModule.ACTIVATION_SERVER);
	}

	public boolean isFIBasis() {
		return hasModule(LicenseModule.FI_BASIS);
	}

	public boolean isPowerImport() {
		return hasModule(LicenseModule.POWER_IMPORT);
	}

	/** Planning time levels come with the planning (budgeting) module. */
	public boolean isPlanningTimeLevelsEnabled() {
		return hasModule(LicenseModule.FI_BUDGETING);
	}

	/** Planning formulas come with the planning (budgeting) module. */
	public boolean isPlanningFormulasEnabled() {
		return hasModule(LicenseModule.FI_BUDGETING);
	}

	/** Planning wizards come with the planning (budgeting) module. */
	public boolean isPlanningWizardsEnabled() {
		return hasModule(LicenseModule.FI_BUDGETING);
	}

	public boolean isFIConsolidation_1_Enabled() {
		return hasModule(LicenseModule.FI_CONSOLIDATION);
	}

	public boolean isFIConsolidation_2_Enabled() {
		return hasModule(LicenseModule.FI_CONSOLIDATION_2);
	}

	/**
	 * How many accounting areas may exist: none without the finance basis, one with it, any
	 * number with a consolidation or group reporting module.
	 */
	public int getMaxAccountingAreas() {
		if (!hasModule(LicenseModule.FI_BASIS)) {
			return 0;
		}
		if (hasModule(LicenseModule.FI_CONSOLIDATION) || hasModule(LicenseModule.FI_CONSOLIDATION_2)
				|| hasModule(LicenseModule.GROUP_REPORTING)) {
			return Integer.MAX_VALUE;
		}
		return 1;
	}

	/** How many consolidation units one consolidation area may hold: none without a consolidation module. */
	public int getMaxConsolidationUnits() {
		return isFIConsolidation_1_Enabled() || isFIConsolidation_2_Enabled() ? Integer.MAX_VALUE : 0;
	}

	/** Counter booking rules belong to the planning configuration, so come with the planning module. */
	public boolean isCounterBookingConfigurationEnabled() {
		return hasModule(LicenseModule.FI_BUDGETING);
	}

	/** Whether counter booking rules may book: as their configuration, with the planning module. */
	public boolean areCounterBookingRulesEnabled() {
		return isCounterBookingConfigurationEnabled();
	}

	public boolean isFWHDrilldown() {
		return hasModule(LicenseModule.DRILLDOWN);
	}

	public boolean isAdam() {
		return hasModule(LicenseModule.ADAM);
	}

	public boolean isSmartAccountingEnabled() {
		return hasModule(LicenseModule.SMART_ACCOUNTING);
	}

	public boolean isCRMEnabled() {
		return hasModule(LicenseModule.CRM);
	}

	public boolean isWebClientEnabled() {
		return hasModule(LicenseModule.WEB_CLIENT);
	}

	public boolean isTestSystem() {
		return hasModule(LicenseModule.TEST_SYSTEM);
	}

	public boolean isUpdateServer() {
		return hasModule(LicenseModule.UPDATE_SERVER);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof License && ((License) o).licenseModules.equals(licenseModules) && ((License) o).serialID.equals(serialID);
	}

	@Override
	public int hashCode() {
		return licenseModules.hashCode();
	}

	@Override
	public String toString() {
		return "License" + licenseModules;
	}
}
