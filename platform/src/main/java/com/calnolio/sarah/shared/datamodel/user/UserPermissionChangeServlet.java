package com.calnolio.sarah.shared.datamodel.user;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.user.shared.datamodel.PermissionStoreSnapshot;

import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;

/**
 * Reads how the permissions of a user or user group changed over time.
 */
@Servlet(4029)
public interface UserPermissionChangeServlet extends PackagedResponseServlet {

	/** The changes of the permissions of the user or group within the interval, one row per change. */
	@Read @MethodKey(40291)
	SimpleTableReport readPermissionChangesForPermissionHolder(long permissionHolderObjectID, UTC_Interval interval)
			throws ServerAccessException;

	/** The permissions the user or group had at the point in time. */
	@Read @MethodKey(40292)
	PermissionStoreSnapshot readPermissionsForPermissionHolderAt(long permissionHolderObjectID, UTC pointInTime)
			throws ServerAccessException;
}
