/*
 * Business unit model; write access is granted only with the `CREATE_AND_MODIFY_PROFIT_CENTERS`
 * permission.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.DefaultConsolidationDPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;

/**
 * Model for the {@link BusinessUnitDPSection}.
 */
public class BusinessUnitDPSectionModel extends DefaultConsolidationDPSectionModel {

  @Override
  public DPSectionModel.DPSectionMode getDPSectionMode() {
    // This uses a different permission from the accounting area and group models, which check
    // `MODIFY_GROUPS_AND_BENS`.
    return com.calnolio.permission.SecurityManager.current()
        .hasPermission(SummaPermissions.LegalEntityPermissions.CREATE_AND_MODIFY_PROFIT_CENTERS)
        ? DPSectionModel.DPSectionMode.WRITE_ACCESS
        : DPSectionModel.DPSectionMode.READ_ACCESS;
  }

}
