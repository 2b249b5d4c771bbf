package com.calnolio.summa.client.sections.importwarehouse.dpsections;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel.DPSectionMode;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;

/**
 * Section model for the import warehouse section instances where client
 * side execution details are shown.
 * 
 */
public class ImportWarehouseDPSectionModel extends DefaultDPSectionModel
{
  @Override
  public void loadData() throws LoadDataException
  {
    // reset ETLProcessNodeView, so it can be fetched again
    set("etlProcessNode", null);
    super.loadData();
  }


  @Override
  public DPSectionMode getDPSectionMode()
  {
    // EDIT is checked first, so it grants write access even without SHOW; SHOW alone gives read
    // access, and neither gives no access.
    if (SecurityManager.current().hasPermission(
        SummaPermissions.ImportFWHPermissions.EDIT))
    {
      return DPSectionMode.WRITE_ACCESS;
    }
    else if (SecurityManager.current().hasPermission(
        SummaPermissions.ImportFWHPermissions.SHOW))
    {
      return DPSectionMode.READ_ACCESS;
    }
    else
    {
      return DPSectionMode.NO_ACCESS;
    }
  }
}
