/*
 * Default permission checks for partner resources: structure read access needs the show-partner
 * permission, and write access needs the modify-partner permission, both asked of the current
 * SecurityManager.
 */
package com.calnolio.summa.database.model.legalEntityPartner.rql;

import com.calnolio.summa.shared.SummaPermissions;

import calnolio.api.rest.Resource;

public interface LegalEntityStructurePermissionDependant
  extends Resource
{
  @Override
  default boolean hasStructureReadAccess()
  {
    return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPartnerPermissions.SHOW_LEGAL_ENTITY_PARTNER);
  }

  default boolean hasStructureWriteAccess()
  {
    return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPartnerPermissions.MODIFY_LEGAL_ENTITY_PARTNER);
  }
}
