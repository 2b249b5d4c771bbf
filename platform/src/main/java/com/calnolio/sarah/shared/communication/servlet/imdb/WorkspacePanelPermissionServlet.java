package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Permission queries of the workspace panels.
 */
@Servlet(9001)
public interface WorkspacePanelPermissionServlet extends PackagedResponseServlet {

	/**
	 * The users authorised for the workspace of the given id and class, or null if there is none.
	 */
	@Read
	@MethodKey(9002)
	@Nullable
	SimpleTableReport readWorkspaceAuthorizedUsers(String id, long classID);

	@Read
	@MethodKey(9003)
	@Nullable
	Permission readPermissionForClassOrOID(@NotNull String operation, long oid, boolean useUnit);
}
