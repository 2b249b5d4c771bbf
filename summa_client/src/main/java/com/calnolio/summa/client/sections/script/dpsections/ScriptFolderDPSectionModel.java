/*
 * Chooses the access mode of script folder sections from the current user's permissions, with the
 * edit permission taking precedence over the permission to show scripts.
 */
package com.calnolio.summa.client.sections.script.dpsections;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;

public class ScriptFolderDPSectionModel extends DefaultDPSectionModel {

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Edit permission gives write access. Otherwise SHOW_SCRIPTS gives read access, and having
        // neither gives no access.
        if (SecurityManager.current().hasPermission(SummaPermissions.ScriptPermissions.EDIT_PERMISSIONS)) {
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        }
        if (SecurityManager.current().hasPermission(SummaPermissions.ScriptPermissions.SHOW_SCRIPTS)) {
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        }
        return DPSectionModel.DPSectionMode.NO_ACCESS;
    }
}
