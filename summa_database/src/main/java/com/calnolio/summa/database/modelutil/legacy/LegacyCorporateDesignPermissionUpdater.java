/*
 * Maps single legacy values of the CustomizingPermissions category onto customizing and tree
 * permissions of the node. run compares the value attribute with five known names and adds the
 * matching permission. Any other value adds nothing.
 */
package com.calnolio.summa.database.modelutil.legacy;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.user.database.model.PermissionHolder;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class LegacyCorporateDesignPermissionUpdater implements LegacyXMLUpdateHandler.Updater {

  @Override
  public boolean isMyElement(long releaseDate, LNElement element) {
    return XMLUtil.getString(element, "category").equals("CustomizingPermissions");
  }

  @Override
  public void run(long nodeOid, LNElement element) {
    PermissionHolder permissionHolder = (PermissionHolder) IdentifiableManager.current()
        .getIdentifiableThrowRuntimeException(nodeOid);
    String permissionValue = XMLUtil.getString(element, "value");
    if (permissionValue.equals("ModelBackup")) {
      permissionHolder
          .addPermission(SarahPermissions.CustomizingPermissions.ModelBackupPermission);
    } else if (permissionValue.equals("ShowWorkspaceManager")) {
      permissionHolder
          .addPermission(SarahPermissions.CustomizingPermissions.ShowWorkspaceManager);
    } else if (permissionValue.equals("ConfigureWorkspaceManager")) {
      permissionHolder
          .addPermission(SarahPermissions.CustomizingPermissions.ConfigureWorkspaceManager);
    } else if (permissionValue.equals("StartSamPermission")) {
      permissionHolder.addPermission(SarahPermissions.CustomizingPermissions.StartSamPermission);
    } else if (permissionValue.equals("CorporateDesign")) {
      // CorporateDesign is granted as a tree permission built from 4500 with the write flag always
      // true. LegacyCorporateDesignTreePermissionUpdater, by contrast, takes the write flag from
      // the element.
      permissionHolder.addPermission(SarahPermissions.TreePermissions.create(4500L, true));
    }
  }

}
