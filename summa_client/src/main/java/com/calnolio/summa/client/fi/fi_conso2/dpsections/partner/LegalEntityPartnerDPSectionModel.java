/*
 * Maps the current user's permissions to the section's access mode. The modify permission is
 * checked first, so a user with both modify and show gets write access; show alone gives read
 * access, and neither gives no access.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.partner;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.ConsolidatableElementDPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;

public class LegalEntityPartnerDPSectionModel extends ConsolidatableElementDPSectionModel {
    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPartnerPermissions.MODIFY_LEGAL_ENTITY_PARTNER)) {
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        } else if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPartnerPermissions.SHOW_LEGAL_ENTITY_PARTNER)) {
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        } else {
            return DPSectionModel.DPSectionMode.NO_ACCESS;
        }
    }
}
