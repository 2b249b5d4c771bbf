/*
 * Grants TOGGLE_AUTOMATIC_RECALCULATION to a node whose legacy permission element has category
 * BookingPermissions and value ToggleAutomaticRecalculation.
 */
package com.calnolio.summa.database.modelutil.legacy;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.PermissionHolder;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class LegacyBookingPermissionUpdater implements LegacyXMLUpdateHandler.Updater {

  @Override
  public boolean isMyElement(long releaseDate, LNElement element) {
    return XMLUtil.getString(element, "category").equals("BookingPermissions")
        && XMLUtil.getString(element, "value").equals("ToggleAutomaticRecalculation");
  }

  @Override
  public void run(long nodeOid, LNElement element) {
    PermissionHolder permissionHolder = (PermissionHolder) IdentifiableManager.current()
        .getIdentifiableThrowRuntimeException(nodeOid);
    // run repeats the test from isMyElement, so calling it on any other element adds nothing. The
    // holder is still looked up before the test.
    if (XMLUtil.getString(element, "category").equals("BookingPermissions")
        && XMLUtil.getString(element, "value").equals("ToggleAutomaticRecalculation")) {
      permissionHolder.addPermission(SummaPermissions.TOGGLE_AUTOMATIC_RECALCULATION);
    }
  }
}
