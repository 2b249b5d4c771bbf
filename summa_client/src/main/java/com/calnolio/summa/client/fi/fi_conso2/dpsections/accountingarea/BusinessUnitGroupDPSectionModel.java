/*
 * Business unit group model; write access requires `MODIFY_GROUPS_AND_BENS`, the same permission
 * as the accounting area.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.DefaultConsolidationDPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;

/**
 * Model for the {@link BusinessUnitGroupDPSection}.
 */
public class BusinessUnitGroupDPSectionModel extends DefaultConsolidationDPSectionModel {

  @Override
  public DPSectionModel.DPSectionMode getDPSectionMode() {
    // This differs from `BusinessUnitDPSectionModel`, which checks the profit center permission
    // instead.
    return com.calnolio.permission.SecurityManager.current()
        .hasPermission(SummaPermissions.LegalEntityPermissions.MODIFY_GROUPS_AND_BENS)
        ? DPSectionModel.DPSectionMode.WRITE_ACCESS
        : DPSectionModel.DPSectionMode.READ_ACCESS;
  }

}
