/*
 * Chooses the detail panel's access mode for journal folders from the current user's booking
 * permissions.
 */
package com.calnolio.summa.client.sections.journal;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;

public class JournalFolderDPSectionModel extends DefaultDPSectionModel {

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Write permission is checked first, so a user holding both permissions gets write access.
        // A user holding only the journal display permission gets read access, and a user holding
        // neither gets no access.
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES)) {
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        } else if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.SHOW_JOURNAL)) {
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        } else {
            return DPSectionModel.DPSectionMode.NO_ACCESS;
        }
    }

}
