/*
 * Base model for the reference sections, which decides between write and read-only mode from the
 * current user's permissions.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;

/**
 * Base DPSectionModel for ConsolidationReferenceDPSections
 */
public class ConsolidationReferenceDPSectionModel extends DefaultConsolidationDPSectionModel
{
    public ConsolidationReferenceDPSectionModel()
    {
        super();
    }

    public boolean isShowPleaseWaitMessage() {
        return true;
    }

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Checked on each call: holding the `CREATE_AND_MODIFY` permission on consolidation
        // hierarchies gives `WRITE_ACCESS`, and lacking it gives `READ_ACCESS`.
        return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY) ? DPSectionModel.DPSectionMode.WRITE_ACCESS : DPSectionModel.DPSectionMode.READ_ACCESS;
    }

}
