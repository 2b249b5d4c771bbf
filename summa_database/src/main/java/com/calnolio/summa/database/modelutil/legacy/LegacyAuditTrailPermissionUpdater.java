/*
 * Turns a legacy audit trail permission section into the newer audit trail permissions, both while
 * replaying legacy XML and as an event updater for user metadata restore. During the XML update,
 * isMyElement picks an element whose name is the audit trail section and that has exactly one
 * Permission child. run then decodes that child and, by its write flag, grants either three edit
 * permissions or three show permissions to the node. For event updates,
 * getPermissionUpdateFunctions supplies one permission per write flag instead.
 */
package com.calnolio.summa.database.modelutil.legacy;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.PermissionHolder;
import com.calnolio.user.database.model.UserMetaDataRestoreContext;

import java.util.function.Function;

import ln.base_data.permission.Permission;
import ln.base_encode.Encodings;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Update Permission Category AuditTrailSectionPermissions
 */
public class LegacyAuditTrailPermissionUpdater
    implements LegacyXMLUpdateHandler.Updater, UserMetaDataRestoreContext.EventUpdater {

  private static final String auditTrailSectionName = "AuditTrailSectionPermissions";

  @Override
  public boolean isMyElement(long releaseDate, LNElement element) {
    // Requiring exactly one Permission child lets run fetch it with getChild and rely on it being
    // there.
    return XMLUtil.getString(element, "name").equals(auditTrailSectionName)
        && element.getChildren("Permission").size() == 1;
  }

  @Override
  public void run(long nodeOid, LNElement element) {
    LNElement permissionElement = element.getChild("Permission");
    assert permissionElement != null;

    // permissionData holds an encoded permission, and only its write flag is used. For example, a
    // write permission yields the three EDIT permissions below, and any other permission yields
    // the three SHOW ones.
    Permission permission = (Permission) Encodings.decodeFromXML(XMLUtil
        .getString(permissionElement, "permissionData"));
    boolean isWriteAccess = permission.isWritePermission();

    final WSet<Permission> newPermissions = WSet.of();
    if (isWriteAccess) {
      newPermissions.injectAll(ObjectIterable.of(
          SummaPermissions.AuditTrailPermissions.EDIT_AUDIT_TRAIL,
          SummaPermissions.AuditTrailBookingPermissions.EDIT_AUDIT_TRAIL_BOOKINGS,
          SummaPermissions.AuditTrailCurrencyConversionPermissions.EDIT_AUDIT_TRAIL_CURRENCY_CONVERSIONS));
    } else {
      newPermissions.injectAll(ObjectIterable.of(
          SummaPermissions.AuditTrailPermissions.SHOW_AUDIT_TRAIL_WORKSPACE,
          SummaPermissions.AuditTrailBookingPermissions.SHOW_AUDIT_TRAIL_BOOKINGS,
          SummaPermissions.AuditTrailCurrencyConversionPermissions.SHOW_AUDIT_TRAIL_CURRENCY_CONVERSIONS));
    }

    PermissionHolder permissionHolder = (PermissionHolder) IdentifiableManager.current()
        .getIdentifiableThrowRuntimeException(nodeOid);
    // The permissions are added as legacy permissions, whereas the other updaters in this package
    // call addPermission.
    permissionHolder.addLegacyPermissions((RSet) newPermissions);
  }

  @NotNull
  @Override
  public IMap<String, Function<Boolean, Permission>> getPermissionUpdateFunctions() {
    // Keyed by the same section name. true maps to EDIT_AUDIT_TRAIL and false maps to
    // SHOW_AUDIT_TRAIL_WORKSPACE, so each flag gives one permission rather than the three that run
    // grants.
    return IMap.of(auditTrailSectionName, (Function<Boolean, Permission>) (hasWriteAccess) -> hasWriteAccess ?
        SummaPermissions.AuditTrailPermissions.EDIT_AUDIT_TRAIL
        : SummaPermissions.AuditTrailPermissions.SHOW_AUDIT_TRAIL_WORKSPACE);
  }
}
