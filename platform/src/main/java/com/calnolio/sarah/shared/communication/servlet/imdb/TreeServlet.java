package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import ln.base_data.text.Name;

/**
 * Trees of the workspace.
 */
@Servlet(4016)
public interface TreeServlet extends PackagedResponseServlet {

	@Create @MethodKey(40143)
	void createTree(long parentObjectID, Name name) throws ServerAccessException;
}
