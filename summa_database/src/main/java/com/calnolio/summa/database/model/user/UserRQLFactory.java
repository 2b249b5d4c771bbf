/*
 * Turns a user-model Permission level and a target (time level ID, valuation level element,
 * category string or folder ID) into a platform permission built by SummaPermissions. Each method
 * first works out its read/write flags from the Permission value, then picks the matching factory
 * call. The IDs 1202 and 1127 select the "all" variant instead of a per-object permission.
 * valuationLevelAccess chooses between the delta and group helpers by the element's runtime type.
 * Unknown category strings throw IllegalArgumentException.
 */
package com.calnolio.summa.database.model.user;

import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDeltaFolder;
import com.calnolio.summa.database.model.datalevel.ValuationLevelTreeElement;
import com.calnolio.summa.shared.SummaPermissions;

/**
 * Helper class used to create permissions for user hierarchy elements
 */
public class UserRQLFactory {
	
	static ln.base_data.permission.Permission timeLevelAccess(long timeLevelID, com.calnolio.summa.database.model.user.Permission permission) {
		// Only READ yields false, so NONE and every write level give a writable permission; for
		// example WRITE_INCLUDE_CHILDREN gives true.
		boolean writable = permission == com.calnolio.summa.database.model.user.Permission.NONE
			 ? true
			 : permission == com.calnolio.summa.database.model.user.Permission.READ ? false : true;
		// 1202 identifies the entire time level
		if (timeLevelID == 1202L) {
			return SummaPermissions.createAllTimeLevelAccessPermission(writable);
		} else {
			return SummaPermissions.createTimeLevelAccessPermission(timeLevelID, writable);
		}
	}
	
	static ln.base_data.permission.Permission valuationLevelAccess(ValuationLevelTreeElement valuationLevel, com.calnolio.summa.database.model.user.Permission permission) {
		// Deltas and delta folders carry the requested level through to the delta permission.
		// Every other element type becomes a group permission, which drops the permission argument
		// entirely.
		if (valuationLevel instanceof ValuationLevelDelta || valuationLevel instanceof ValuationLevelDeltaFolder) {
			return valuationLevelDeltaAccess(valuationLevel.getObjectID(), permission);
		} else {
			return valuationLevelGroupAccess(valuationLevel.getObjectID());
		}
	}
	
	static ln.base_data.permission.Permission valuationLevelDeltaAccess(long objectID, com.calnolio.summa.database.model.user.Permission permission) {
		boolean writable = permission == com.calnolio.summa.database.model.user.Permission.NONE
				 ? true
				 : permission == com.calnolio.summa.database.model.user.Permission.READ ? false : true;
		// 1127 identifies the entire valuation level folder
		if (objectID == 1127L) {
			return SummaPermissions.createAllValuationLevelDeltaAccessPermission(writable);
		} else {
			return SummaPermissions.createValuationLevelDeltaAccessPermission(objectID, writable);
		}
	}

	static ln.base_data.permission.Permission valuationLevelGroupAccess(long objectID) {
		// This is the same 1127 check as in valuationLevelDeltaAccess, so that ID grants all
		// groups.
		if (objectID == 1127L) {
			return SummaPermissions.createAllValuationLevelGroupAccessPermission();
		} else {
			// FIXME is it possible to get individual access here?
			return SummaPermissions.createValuationLevelGroupAccessPermission(objectID, false);
		}
	}

	static ln.base_data.permission.Permission categoryAccess(Permission permission, String category) {
		// Both read levels give false, and every other value, including NONE, gives true.
		boolean writable = permission == Permission.NONE
			? true
			: permission == Permission.READ ? false
			: permission == Permission.READ_INCLUDE_CHILDREN ? false : true;
		// Switching on a String throws NullPointerException for a null category, while an unknown
		// name reaches the default branch.
		switch (category) {
		case "AccountingAreaAccessPermission":
			return SummaPermissions.createAllAccountingAreaAccessPermission(writable);
		case "ConsolidationAreaAccessPermission":
			return SummaPermissions.createAllConsolidationAreaAccessPermission(writable);
		case "ConsolidatableHierarchyAccessPermission":
			// This category ignores the computed writable flag.
			return SummaPermissions.createAllOrganizationElementAccessPermission();
		default:
			throw new IllegalArgumentException("snh: unsupported category: " + category);
		}
		
	}
	
	static ln.base_data.permission.Permission elementCategoryAccess(long objectID, Permission permission, String category) {
		boolean writable = permission == Permission.NONE
				? true
				: permission == Permission.READ ? false
				: permission == Permission.READ_INCLUDE_CHILDREN ? false : true;
		// The second flag is true for NONE and both INCLUDE_CHILDREN levels, and false for plain
		// READ and WRITE. For example, READ_INCLUDE_CHILDREN gives writable false and
		// includeWritable true.
		boolean includeWritable = permission == Permission.NONE || permission == Permission.WRITE_INCLUDE_CHILDREN ? true
				: permission == Permission.READ_INCLUDE_CHILDREN ? true : false;
		switch (category) {
		case "AccountingAreaAccessPermission":
			return SummaPermissions.createAccountingAreaAccessPermission(objectID, writable, includeWritable);
		case "ConsolidationAreaAccessPermission":
			return SummaPermissions.createConsolidationAreaAccessPermission(objectID, writable, includeWritable);
		case "ConsolidatableHierarchyAccessPermission":
			// The hierarchy category uses its own flag, which is true only for NONE and
			// READ_INCLUDE_CHILDREN. So WRITE gives false here, although it gives writable true
			// for the area categories.
			boolean organizationWritable = permission == Permission.NONE || permission == Permission.READ_INCLUDE_CHILDREN ? true : false;
			return SummaPermissions.createOrganizationElementAccessPermission(objectID, organizationWritable);
		default:
			throw new IllegalArgumentException("snh: unsupported category: " + category);
		}
	}

	static ln.base_data.permission.Permission sectionAccess(long folderID, Permission permission) {
		// NONE and both write levels produce the modify permission, and both read levels produce
		// the plain access permission. The default branch is reached only by a constant not listed
		// here. A null permission fails at the switch before reaching it.
		switch (permission) {
			case NONE:
			case WRITE:
			case WRITE_INCLUDE_CHILDREN:
				return SummaPermissions.HierarchyPermissions.createSectionModifyPermission(folderID);
			case READ:
			case READ_INCLUDE_CHILDREN:
				return SummaPermissions.HierarchyPermissions.createSectionAccessPermission(folderID);
			default:
				throw new IllegalArgumentException("snh: unexpected type: " + permission.name());
		}
	}
}
