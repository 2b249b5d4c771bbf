/*
 * Decides the section mode on each call: write access only when the current security manager
 * grants the section modify permission for the current explorer node's object ID, otherwise read
 * access.
 */
package com.calnolio.summa.client.program;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.permission.Permission;

public class AppProgramWorkspaceDPSectionModel extends DefaultDPSectionModel {

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        Permission perm = SummaPermissions.HierarchyPermissions.createSectionModifyPermission(getCurrentExplorerNode().getObjectID());
        return com.calnolio.permission.SecurityManager.current().hasPermission(perm)
                ? DPSectionModel.DPSectionMode.WRITE_ACCESS
                : DPSectionModel.DPSectionMode.READ_ACCESS;
    }
}
