/*
 * Claims only elements with category LoginPermissions and value LoginWebReportPermission. For each
 * one, it adds LoginAlternativeClientPermission to the holder found by idfid.
 */
package com.calnolio.summa.database.modelutil.legacy;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;
import com.calnolio.user.database.model.PermissionHolder;
import com.calnolio.user.shared.misc.UserPermissions;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Detects the mapping of LoginWebReportPermission to LoginAlternativeClientPermission. 
 */
public class LegacyUserPermissionUpdater implements LegacyXMLUpdateHandler.Updater {

	@Override
	public boolean isMyElement(long idfid, LNElement permission) {
		String category 	= XMLUtil.getString(permission, "category");
		String value 		= XMLUtil.getString(permission, "value");
		// Both attributes must match, so LoginWebReportPermission under any other category is not
		// claimed here.
		return category.equals("LoginPermissions") && value.equals("LoginWebReportPermission");
	}
	
	@Override
	public void run(long idfid, LNElement permission) {
		PermissionHolder permissionHolder = IdentifiableManager.current().getIdentifiableThrowRuntimeException(idfid);
		permissionHolder.addPermission(UserPermissions.LoginPermissions.LoginAlternativeClientPermission);
	}

}
