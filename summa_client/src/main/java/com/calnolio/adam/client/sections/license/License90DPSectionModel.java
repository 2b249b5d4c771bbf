/*
 * Limits the license detail panel to read access when the license holds any restricted module and
 * the current user lacks the internal-modules permission; otherwise the inherited mode applies.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import java.util.Set;

/**
 * Supports restricted mode in case necessary access permissions are not held.
 */
public class License90DPSectionModel extends DefaultDPSectionModel  {

  @Override
  public DPSectionModel.DPSectionMode getDPSectionMode() {
    if (SecurityManager.current().hasPermission(SarahPermissions.LicenseCalnoLioInternalModulesPermission) || !hasRestrictedModules()) {
      return super.getDPSectionMode();

    } else {
      return DPSectionMode.READ_ACCESS;
    }
  }

  /**
   * True when the "modules" set holds any of five modules, TEST_SYSTEM among them; a license with
   * none of them, such as an empty set, is never forced read-only here.
   */
  boolean hasRestrictedModules() {
    final Set<LicenseModule> modules = (Set<LicenseModule>) get("modules");
    return modules.contains(LicenseModule.CRM)
      || modules.contains(LicenseModule.ADAM)
      || modules.contains(LicenseModule.ACTIVATION_SERVER)
      || modules.contains(LicenseModule.TEST_SYSTEM)
      || modules.contains(LicenseModule.UPDATE_SERVER);
  }
}
