package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.user.UserPermissionChangeServlet;
import com.calnolio.user.database.model.PermissionHolder;
import com.calnolio.user.shared.datamodel.PermissionStoreSnapshot;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;

/**
 * How the permissions of users and groups changed. The user model keeps only the current
 * permissions (and the membership intervals of groups), no record of earlier permissions, so both
 * calls are refused once the holder and the user's right to see it are checked.
 */
public class UserPermissionChangeServletImpl extends AbstractIMDBServlet implements UserPermissionChangeServlet {

	private static final Data NO_HISTORY = UIText.DE("Dieses Modell zeichnet keine Änderungen an Berechtigungen auf.");

	@Override
	public SimpleTableReport readPermissionChangesForPermissionHolder(long permissionHolderObjectID, UTC_Interval interval)
			throws ServerAccessException {
		checkHolder(permissionHolderObjectID);
		throw new ServerAccessException(NO_HISTORY);
	}

	@Override
	public PermissionStoreSnapshot readPermissionsForPermissionHolderAt(long permissionHolderObjectID, UTC pointInTime)
			throws ServerAccessException {
		checkHolder(permissionHolderObjectID);
		throw new ServerAccessException(NO_HISTORY);
	}

	private static void checkHolder(long permissionHolderObjectID) throws ServerAccessException {
		if (!SecurityManager.current().canObserveUserAndUserGroupsWorkspace()) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung, die Benutzerverwaltung zu sehen."));
		}
		ServletObjects.find(permissionHolderObjectID, PermissionHolder.class);
	}
}
