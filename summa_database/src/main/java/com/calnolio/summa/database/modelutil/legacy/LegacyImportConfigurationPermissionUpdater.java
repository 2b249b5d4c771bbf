/*
 * Moves three legacy import categories onto the current import permissions. isMyElement accepts
 * any ImportPermissions or ImportConfigurationPermissions element, and an ImportSectionPermissions
 * element only when its value is ConfigureElements. run branches on the same tests. A whole
 * ImportPermissions category grants COMPLETE, and a single ImportPermissions value grants one or
 * four permissions. Each configuration case grants the three edit permissions for assignment
 * table, account framework and data source.
 */
package com.calnolio.summa.database.modelutil.legacy;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.PermissionHolder;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class LegacyImportConfigurationPermissionUpdater implements LegacyXMLUpdateHandler.Updater {

  @Override
  public boolean isMyElement(long releaseDate, LNElement element) {
    // && binds tighter than ||, so the value test applies only to ImportSectionPermissions. For
    // example, category ImportPermissions with value ShowImport matches, while
    // ImportSectionPermissions with value ShowImport does not.
    return XMLUtil.getString(element, "category").equals("ImportPermissions")
        || XMLUtil.getString(element, "category").equals("ImportConfigurationPermissions")
        || XMLUtil.getString(element, "category").equals("ImportSectionPermissions")
            && XMLUtil.getString(element, "value").equals("ConfigureElements");
  }

  @Override
  public void run(long nodeOid, LNElement element) {
    PermissionHolder permissionHolder = (PermissionHolder) IdentifiableManager.current()
        .getIdentifiableThrowRuntimeException(nodeOid);
    // This is the same className test as
    // LegacyCategoryPermissionSubstitutionUpdater.isPermissionCategory, written out inline. It
    // separates a whole-category element from a single value.
    boolean isPermissionCategory = XMLUtil.getString(element, "className").equals(
        "com.calnolio.sarah.server.model.user.PersistentPermission$Category");

    if (XMLUtil.getString(element, "category").equals("ImportPermissions")) {
      if (isPermissionCategory) {
        permissionHolder.addPermission(SummaPermissions.ImportPermissions.COMPLETE);
      } else {
        String permissionValue = XMLUtil.getString(element, "value");
        if (permissionValue.equals("ShowImport")) {
          permissionHolder.addPermission(SummaPermissions.ImportPermissions.SHOW_IMPORT);
        } else if (permissionValue.equals("RefreshImport")) {
          permissionHolder.addPermission(SummaPermissions.ImportPermissions.REFRESH_IMPORT);
        } else if (permissionValue.equals("CreateImport")) {
          permissionHolder.addPermission(SummaPermissions.ImportPermissions.EDIT_IMPORT);
          permissionHolder.addPermission(
              SummaPermissions.ImportPermissions.EDIT_ASSIGNMENT_TABLE);
          permissionHolder.addPermission(
              SummaPermissions.ImportPermissions.EDIT_ACCOUNT_FRAMEWORK);
          permissionHolder.addPermission(SummaPermissions.ImportPermissions.EDIT_DATA_SOURCE);
        }
      }
    } else if (XMLUtil.getString(element, "category").equals("ImportConfigurationPermissions")) {
      permissionHolder.addPermission(SummaPermissions.ImportPermissions.EDIT_ASSIGNMENT_TABLE);
      permissionHolder.addPermission(SummaPermissions.ImportPermissions.EDIT_ACCOUNT_FRAMEWORK);
      permissionHolder.addPermission(SummaPermissions.ImportPermissions.EDIT_DATA_SOURCE);
    } else if (XMLUtil.getString(element, "category").equals("ImportSectionPermissions")
        && XMLUtil.getString(element, "value").equals("ConfigureElements")) {
      permissionHolder.addPermission(SummaPermissions.ImportPermissions.EDIT_ASSIGNMENT_TABLE);
      permissionHolder.addPermission(SummaPermissions.ImportPermissions.EDIT_ACCOUNT_FRAMEWORK);
      permissionHolder.addPermission(SummaPermissions.ImportPermissions.EDIT_DATA_SOURCE);
    }
  }
}
