/*
 * Translates three kinds of legacy valuation level elements into current permissions on the
 * holder: the DataImportValuationLevelAccessPermission name, the
 * ValuationLevelAccessAndConfigurePermission category and the
 * ValuationLevelReadAndWritePermissions category. isMyElement and run test the same three
 * conditions in the same order, so the name check wins if an element matches more than one. Inside
 * each branch, the className suffix, objectID, value and the InferiorPermission child decide which
 * mix of delta, group, modify and show permissions is added.
 */
package com.calnolio.summa.database.modelutil.legacy;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.PermissionHolder;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class ValuationLevelPermissionUpdater implements LegacyXMLUpdateHandler.Updater {
	@Override
	public boolean isMyElement(long idfid, LNElement permission) {
		// category is read with an empty-string default, so an element without one fails both
		// category tests and can match only through its name.
		return XMLUtil.getString(permission, "name").equals("DataImportValuationLevelAccessPermission") ||
				XMLUtil.getString(permission, "category", "").equals("ValuationLevelAccessAndConfigurePermission") ||
				XMLUtil.getString(permission, "category", "").equals("ValuationLevelReadAndWritePermissions");
	}

	@Override
	public void run(long idfid, LNElement permission) {
		PermissionHolder permissionHolder = IdentifiableManager.current().getIdentifiableThrowRuntimeException(idfid);
		// Data import access goes to the model's default valuation level with write true, whatever
		// level or flags the element itself carries.
		if (XMLUtil.getString(permission, "name").equals("DataImportValuationLevelAccessPermission")) {
			//old DataImportValuationLevelAccessPermission permission -> now ValuationLevel write permission
			permissionHolder.addPermission(SummaRoot.current().getValuationLevelModel().getDefaultValuationLevel().createPermission(true));
		} else if (XMLUtil.getString(permission, "category", "").equals("ValuationLevelAccessAndConfigurePermission")) {
			//old ValuationLevelAccessAndConfigurePermission permission -> now ModifyValuationLevels or Delta permission
			if (XMLUtil.getString(permission, "className").endsWith("Category")) {
				//old ValuationLevelAccessAndConfigurePermission permission -> now ModifyValuationLevels + (Delta.all-write or ValuationLevelGroup.all-write)
				permissionHolder.addPermission(SummaPermissions.ValuationLevelPermissions.MODIFY_VALUATION_LEVELS);
				// A category-wide element grants delta write and group access for all levels,
				// together with MODIFY_VALUATION_LEVELS.
				permissionHolder.addPermission(SummaPermissions.createAllValuationLevelDeltaAccessPermission(true));
				permissionHolder.addPermission(SummaPermissions.createAllValuationLevelGroupAccessPermission());
			} else {
				long objectID = XMLUtil.getLong(permission, "objectID");
				// With objectID 0, three permissions are added: all-level delta with write true,
				// all-level delta with write false, and all-group access.
				if (objectID == 0) {
					//no specific valuation level: add all possible permissions which are implied through it
					permissionHolder.addPermission(SummaPermissions.createAllValuationLevelDeltaAccessPermission(true));
					permissionHolder.addPermission(SummaPermissions.createAllValuationLevelDeltaAccessPermission(false));
					permissionHolder.addPermission(SummaPermissions.createAllValuationLevelGroupAccessPermission());
				} else {
					//old ValuationLevelAccessAndConfigurePermission permission -> now Delta write or ValuationLevelGroup permission
					ValuationLevel vlPermission = IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
					// Example: a group gives createPermission(false), and any other level gives
					// createPermission(true). This branch does not read isWritePermission.
					permissionHolder.addPermission(vlPermission.createPermission(!(vlPermission instanceof ValuationLevelGroup)));
				}
			}
		} else if (XMLUtil.getString(permission, "category", "").equals("ValuationLevelReadAndWritePermissions")) {
			// The flag is used only by the AllObjectIDs and ObjectID branches below. The
			// ModifyValuationLevels branch with AllObjectIDs always grants delta write.
			boolean isWritePermission = XMLUtil.getBoolean(permission, "isWritePermission", false);
			// The className suffix is tested before value, so an AllObjectIDs or ObjectID element
			// never reaches the ModifyValuationLevels or ShowValuationLevels checks.
			if (XMLUtil.getString(permission, "className").endsWith("AllObjectIDs")) {
				// add both DeltaAccessPermission.ALL and ValuationLevelGroupAccessPermission.ALL
				permissionHolder.addPermission(SummaPermissions.createAllValuationLevelGroupAccessPermission());
				permissionHolder.addPermission(SummaPermissions.createAllValuationLevelDeltaAccessPermission(isWritePermission));
			} else if (XMLUtil.getString(permission, "className").endsWith("ObjectID")) {
				long objectID = XMLUtil.getLong(permission, "objectID");
				DefaultIdentifiable vlPermission = IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
				// The type check means an objectID that resolves to something other than a
				// ValuationLevel adds nothing.
				if (vlPermission instanceof ValuationLevel) {
					ValuationLevel vl = (ValuationLevel) vlPermission;
					// Example: a group always gets createPermission(false). A plain level gets
					// createPermission(true) only when isWritePermission is true.
					permissionHolder.addPermission(vl.createPermission(!(vl instanceof ValuationLevelGroup) && isWritePermission));
				}
			} else if (XMLUtil.getString(permission, "value").equals("ModifyValuationLevels") &&
					permission.getChild("InferiorPermission") != null && XMLUtil.getString(permission.getChild("InferiorPermission"), "className").endsWith("AllObjectIDs")) {
				// add both DeltaAccessPermission.ALL and ValuationLevelGroupAccessPermission.ALL plus ModifyValuationLevels
				permissionHolder.addPermission(SummaPermissions.createAllValuationLevelGroupAccessPermission());
				// Both ModifyValuationLevels branches need an InferiorPermission child. A
				// ModifyValuationLevels element without one matches neither branch, nor the
				// ShowValuationLevels test, so it adds nothing.
				permissionHolder.addPermission(SummaPermissions.createAllValuationLevelDeltaAccessPermission(true));
				permissionHolder.addPermission(SummaPermissions.ValuationLevelPermissions.MODIFY_VALUATION_LEVELS);
			} else if (XMLUtil.getString(permission, "value").equals("ModifyValuationLevels") &&
					permission.getChild("InferiorPermission") != null && !XMLUtil.getString(permission.getChild("InferiorPermission"), "className").endsWith("AllObjectIDs")) {
				//old ModifyValuationLevels permission -> now just ModifyValuationLevels permission
				permissionHolder.addPermission(SummaPermissions.ValuationLevelPermissions.MODIFY_VALUATION_LEVELS);
			} else if (XMLUtil.getString(permission, "value").equals("ShowValuationLevels")) {
				//old ShowValuationLevels permission -> now just ShowValuationLevels permission
				permissionHolder.addPermission(SummaPermissions.ValuationLevelPermissions.SHOW_VALUATION_LEVELS);
			}
		}

	}

}
