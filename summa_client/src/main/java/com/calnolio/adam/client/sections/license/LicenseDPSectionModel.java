/*
 * Serves as the license section model and forces read-only access when the license carries the
 * TEST_SYSTEM or CRM module and the current user lacks the internal modules permission. In every
 * other case the default mode from the parent class applies.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.legacy.LicenseFunctions;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import java.util.EnumSet;

public class LicenseDPSectionModel extends DefaultDPSectionModel{
	@Override
	public DPSectionModel.DPSectionMode getDPSectionMode() {
		// without the internal modules permission, licenses with the crm / test system module are read-only.
		boolean hasInternalModulePermission = com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.LicenseCalnoLioInternalModulesPermission);
		if (!hasInternalModulePermission && hasTestSystemOrCrmModule()) {
			return DPSectionModel.DPSectionMode.READ_ACCESS;
		}
		return super.getDPSectionMode();
	}

	/**
	 * The "applicationType" value is cast to a ProductLine, so that key must hold one. Its
	 * registered modules are checked for TEST_SYSTEM or CRM.
	 */
	boolean hasTestSystemOrCrmModule() {
		EnumSet<LicenseModule> modulesFromModel = ((LicenseFunctions.ProductLine) this.get("applicationType")).getRegisteredModules();
		return modulesFromModel.contains(LicenseModule.TEST_SYSTEM) || modulesFromModel.contains(LicenseModule.CRM);
	}
}
