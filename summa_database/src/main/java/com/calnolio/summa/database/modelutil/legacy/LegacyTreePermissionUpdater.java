/*
 * Claims a permission element when at least one of its InferiorPermission children has category
 * TreePermissions. For each such child, it grants a tree permission whose target is the holder's
 * own idfid, not an id read from the element.
 */
package com.calnolio.summa.database.modelutil.legacy;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.user.database.model.PermissionHolder;

import java.util.List;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class LegacyTreePermissionUpdater implements LegacyXMLUpdateHandler.Updater {

	@Override
	public boolean isMyElement(long idfid, LNElement permission) {
		// The raw List cast lets the untyped child list be iterated as LNElement.
		for (LNElement inferiorPermission : (List<LNElement>) (List) permission.getChildren("InferiorPermission")) {
			if (XMLUtil.getString(inferiorPermission, "category").equals("TreePermissions")) {
				return true;
			}		
		}
		return false;
	}
	
	@Override
	public void run(long idfid, LNElement superiorPermission) {
		for (LNElement inferiorPermission : (List<LNElement>) (List) superiorPermission.getChildren("InferiorPermission")) {
			if (XMLUtil.getString(inferiorPermission, "category").equals("TreePermissions")) {
				PermissionHolder holder = IdentifiableManager.current().getIdentifiableThrowRuntimeException(idfid);
				// Each matching child adds a permission of its own. Two matching children, one
				// writable and one not, add two tree permissions, and a missing isWritePermission
				// counts as false.
				holder.addPermission(SarahPermissions.TreePermissions.create(idfid, XMLUtil.getBoolean(inferiorPermission, "isWritePermission", false)));
			}		
		}
	}
}
