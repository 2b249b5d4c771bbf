/*
 * Converts legacy elements of the ValuationLevelAccessPermission and ValuationLevelPermissions
 * categories into current permissions on the holder. Access on the whole category becomes
 * all-level delta write plus all-group access. Access on one object becomes that level's own
 * permission, writable unless the level is a group. The configure category becomes
 * MODIFY_VALUATION_LEVELS.
 */
package com.calnolio.summa.database.modelutil.legacy;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.PermissionHolder;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class LegacyValuationLevelWorkspacePermissionUpdater implements LegacyXMLUpdateHandler.Updater {

	/**
	 * Each constant's name equals its string value, which is compared with the category attribute
	 * in both isMyElement and run.
	 */
	private static final String ValuationLevelPermissions = "ValuationLevelPermissions";
	private static final String ValuationLevelAccessPermission = "ValuationLevelAccessPermission";

	@Override
	public boolean isMyElement(long idfid, LNElement permission) {
		String category	= XMLUtil.getString(permission, "category");
		return  category.equals(ValuationLevelPermissions) ||
				category.equals(ValuationLevelAccessPermission);
	}
	
	@Override
	public void run(long idfid, LNElement permission) {
		String className = XMLUtil.getString(permission, "className");
		String category	= XMLUtil.getString(permission, "category");
		long objectId = XMLUtil.getLong(permission, "objectID");
		PermissionHolder holder = IdentifiableManager.current().getIdentifiableThrowRuntimeException(idfid);
		// An access element whose className ends in neither Category nor ObjectID matches no inner
		// branch and adds nothing.
		if (category.equals(ValuationLevelAccessPermission)) {
			if (className.endsWith("Category")) {
				//old ValuationLevelAccessPermission on the category -> now Delta write + ValuationLevelGroup permission
				holder.addPermission(SummaPermissions.createAllValuationLevelDeltaAccessPermission(true));	
				holder.addPermission(SummaPermissions.createAllValuationLevelGroupAccessPermission());	
			} else if (className.endsWith("ObjectID")){
				//old object permission -> now Delta or ValuationLevelGroup permission
				ValuationLevel vlPermission = IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectId);
				// Example: if objectID names a ValuationLevelGroup, createPermission(false) is
				// added; for any other ValuationLevel, createPermission(true) is added.
				holder.addPermission(vlPermission.createPermission(!(vlPermission instanceof ValuationLevelGroup)));
			}			
		} else if  (category.equals(ValuationLevelPermissions)) {
			//old ConfigureValuationLevels permission -> now ModifyValuationLevels permission
			holder.addPermission(SummaPermissions.ValuationLevelPermissions.MODIFY_VALUATION_LEVELS);
		}
	}
}
