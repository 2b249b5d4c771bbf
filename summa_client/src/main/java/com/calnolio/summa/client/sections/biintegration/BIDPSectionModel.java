/*
 * Maps the current user's BI integration permissions to the detail panel section mode.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.misc.SarahPermissions;

public class BIDPSectionModel extends DefaultDPSectionModel{

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Modify is checked first, so a user with both permissions gets write access; a user with
        // neither gets no access.
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.BIIntegrationPermission.MODIFY_BI_INTEGRATION)) {
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        } else if (com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.BIIntegrationPermission.SHOW_BI_INTEGRATION)) {
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        } else {
            return DPSectionModel.DPSectionMode.NO_ACCESS;
        }
    }
}
