/*
 * Picks the section mode for organisation groups: write access with the create-and-modify
 * hierarchy permission, otherwise read access, never no access.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;

public class OrganisationGroupDPSectionModel extends DefaultConsolidationDPSectionModel {
    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY) ? DPSectionModel.DPSectionMode.WRITE_ACCESS : DPSectionModel.DPSectionMode.READ_ACCESS;
    }
}
