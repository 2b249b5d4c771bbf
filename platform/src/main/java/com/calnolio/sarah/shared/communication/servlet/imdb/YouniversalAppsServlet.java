/*
 * Declares one create call that sets up an app workspace below a parent object.
 */
package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

/**
 * The installed apps and what they add to the model.
 */
@Servlet(4023)
public interface YouniversalAppsServlet extends PackagedResponseServlet {

	/**
	 * The app is named by its String ID, and the workspace name is a plain String rather than a
	 * Name. No object ID of the new workspace is returned.
	 */
	@Create @MethodKey(40150)
	void createYouniversalAppWorkspace(long parentObjectID, String appID, String name) throws ServerAccessException;
}
