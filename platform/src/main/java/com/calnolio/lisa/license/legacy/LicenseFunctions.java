package com.calnolio.lisa.license.legacy;

import java.util.EnumSet;

import com.calnolio.lisa.license.LicenseModule;

import org.jetbrains.annotations.NotNull;

/**
 * Licence facts of the older licence format.
 */
public final class LicenseFunctions {

	private LicenseFunctions() {
	}

	/**
	 * The product lines a licence is issued for, each with the modules it can carry.
	 */
	public enum ProductLine {
		CALNOLIO_ONE(LicenseModule.LN_BASIS, LicenseModule.FI_BASIS),
		CALNOLIO_CO(LicenseModule.LN_BASIS, LicenseModule.FI_BASIS, LicenseModule.FI_BUDGETING, LicenseModule.DRILLDOWN,
				LicenseModule.POWER_IMPORT, LicenseModule.WEB_CLIENT),
		CALNOLIO_LC(LicenseModule.LN_BASIS, LicenseModule.FI_BASIS, LicenseModule.FI_CONSOLIDATION,
				LicenseModule.FI_CONSOLIDATION_2, LicenseModule.GROUP_REPORTING, LicenseModule.FAST_CLOSE,
				LicenseModule.E_BALANCE, LicenseModule.ERIC_SERVICE, LicenseModule.POWER_IMPORT, LicenseModule.WEB_CLIENT),
		CALNOLIO_LC_CO(LicenseModule.LN_BASIS, LicenseModule.FI_BASIS, LicenseModule.FI_BUDGETING,
				LicenseModule.FI_CONSOLIDATION, LicenseModule.FI_CONSOLIDATION_2, LicenseModule.GROUP_REPORTING,
				LicenseModule.FAST_CLOSE, LicenseModule.E_BALANCE, LicenseModule.ERIC_SERVICE, LicenseModule.DRILLDOWN,
				LicenseModule.POWER_IMPORT, LicenseModule.WEB_CLIENT),
		CALNOLIO_EQUITY(LicenseModule.LN_BASIS, LicenseModule.FI_BASIS, LicenseModule.FI_CONSOLIDATION),
		CALNOLIO_OFFICE_CRM(LicenseModule.LN_BASIS, LicenseModule.CRM),
		CALNOLIO_SCRIPT_ENGINE(LicenseModule.LN_BASIS),
		CALNOLIO_UPDATE_SERVER(LicenseModule.LN_BASIS, LicenseModule.UPDATE_SERVER),
		CALNOLIO_ADAM(LicenseModule.LN_BASIS, LicenseModule.ADAM, LicenseModule.ACTIVATION_SERVER),
		CALNOLIO_TEST_SYSTEM(LicenseModule.LN_BASIS, LicenseModule.TEST_SYSTEM);

		private final EnumSet<LicenseModule> registeredModules;

		ProductLine(LicenseModule first, LicenseModule... rest) {
			this.registeredModules = EnumSet.of(first, rest);
		}

		/** The count that stands for "unlimited" in the older licence format. */
		public static final int UNLIMITED = 1000;

		/**
		 * The most legal entities a licence of this product line may grant; {@link #UNLIMITED}
		 * when the product line sets no lower limit (none of the current ones does).
		 */
		public int getMaxLegalEntities() {
			return UNLIMITED;
		}

		/** The most full users a licence of this product line may grant; see {@link #getMaxLegalEntities()}. */
		public int getMaxFullUsers() {
			return UNLIMITED;
		}

		/** The most read-only users a licence of this product line may grant; see {@link #getMaxLegalEntities()}. */
		public int getMaxReadOnlyUsers() {
			return UNLIMITED;
		}

		/** A copy of the modules that a licence of this product line can carry. */
		@NotNull
		public EnumSet<LicenseModule> getRegisteredModules() {
			return EnumSet.copyOf(registeredModules);
		}
	}
}
