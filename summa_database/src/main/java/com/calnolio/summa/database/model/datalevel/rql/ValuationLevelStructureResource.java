/*
 * Default structure access rules for valuation level resources: reading the structure is allowed
 * with the show permission or else with the resource's own value read access, while writing needs
 * the modify permission and has no fallback.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.shared.SummaPermissions;

import calnolio.api.rest.Resource;

public interface ValuationLevelStructureResource extends Resource
{

  @Override
  default boolean hasStructureReadAccess()
  {
    return SecurityManager.current().hasPermission(SummaPermissions.ValuationLevelPermissions.SHOW_VALUATION_LEVELS)
           || hasValueReadAccess();
  }

  default boolean hasStructureWriteAccess()
  {
    return SecurityManager.current().hasPermission(SummaPermissions.ValuationLevelPermissions.MODIFY_VALUATION_LEVELS);
  }

}
