/*
 * For each child of a LegalConsolidationPermissions element that carries either the value
 * ModifyLegalConsolidation or the category LegalConsolidationPermissions, grants the node
 * MODIFY_LEGAL_CONSOLIDATION and MODIFY_LEGAL_ENTITY_PARTNER. The element is matched by its name
 * attribute, and its children are tested through their attribute maps.
 */
package com.calnolio.summa.database.modelutil.legacy;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.PermissionHolder;

import java.util.List;

import ln.base_data.permission.Permission;
import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public final class LegacyLegalEntityPartnerPermissionUpdater implements LegacyXMLUpdateHandler.Updater {

  @Override
  public boolean isMyElement(long releaseDate, LNElement element) {
    // The empty default gives an element without a name attribute a value to compare, so it is
    // rejected.
    return XMLUtil.getString(element, "name", "").equals("LegalConsolidationPermissions");
  }

  @Override
  public void run(long nodeOid, LNElement element) {
    PermissionHolder permissionHolder = (PermissionHolder) IdentifiableManager.current()
        .getIdentifiableThrowRuntimeException(nodeOid);
    // getChildren is cast through a raw List to List<LNElement>. The cast is unchecked, so a child
    // of another type fails only when the loop reaches it.
    List<LNElement> childList = (List<LNElement>) (List) element.getChildren();
    for (LNElement child : childList) {
      // Both branches grant the same pair, and a child that passes both tests takes the first
      // branch only. Several matching children add the pair once each, whatever addPermission does
      // with repeats.
      if (Util.equals(child.getAttributes().get("value"), "ModifyLegalConsolidation")) {
        final Permission legalConsolidationPermissions;
        legalConsolidationPermissions = SummaPermissions.LegalConsolidationPermissions.MODIFY_LEGAL_CONSOLIDATION;
        permissionHolder.addPermission(legalConsolidationPermissions);

        final Permission legalEntityPartnerPermissions;
        legalEntityPartnerPermissions = SummaPermissions.LegalEntityPartnerPermissions.MODIFY_LEGAL_ENTITY_PARTNER;
        permissionHolder.addPermission(legalEntityPartnerPermissions);
      } else if (Util.equals(child.getAttributes().get("category"), "LegalConsolidationPermissions")) {
        final Permission legalConsolidationPermissions;
        legalConsolidationPermissions = SummaPermissions.LegalConsolidationPermissions.MODIFY_LEGAL_CONSOLIDATION;
        permissionHolder.addPermission(legalConsolidationPermissions);

        final Permission legalEntityPartnerPermissions;
        legalEntityPartnerPermissions = SummaPermissions.LegalEntityPartnerPermissions.MODIFY_LEGAL_ENTITY_PARTNER;
        permissionHolder.addPermission(legalEntityPartnerPermissions);
      }
    }
  }
}
