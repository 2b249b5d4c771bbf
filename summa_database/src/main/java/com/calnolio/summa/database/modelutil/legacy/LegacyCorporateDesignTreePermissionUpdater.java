/*
 * Converts a legacy CorporateDesignPermissions category entry into a tree permission built from
 * 4500 that keeps the element's write flag.
 */
package com.calnolio.summa.database.modelutil.legacy;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.user.database.model.PermissionHolder;

import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class LegacyCorporateDesignTreePermissionUpdater implements LegacyXMLUpdateHandler.Updater {

  private static final String corporateDesignCategory = "CorporateDesignPermissions";

  @Override
  public boolean isMyElement(long releaseDate, LNElement element) {
    return Util.equals(XMLUtil.getString(element, "category"), corporateDesignCategory);
  }

  @Override
  public void run(long nodeOid, LNElement element) {
    // needsWriteAccess defaults to false when the attribute is absent, so such an entry yields a
    // tree permission created with write access false.
    boolean isWriteAccess = XMLUtil.getBoolean(element, "needsWriteAccess", false);
    IdentifiableManager idm = IdentifiableManager.current();
    PermissionHolder permissionHolder = (PermissionHolder) idm
        .getIdentifiableThrowRuntimeException(nodeOid);
    permissionHolder.addPermission(SarahPermissions.TreePermissions.create(4500L, isWriteAccess));
  }
}
