package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;

import ln.base_data.text.Name;

/**
 * Trees of the workspace.
 */
@Servlet(4016)
public interface TreeServlet extends PackagedResponseServlet {

	@Create @MethodKey(40143)
	void createTree(long parentObjectID, Name name) throws ServerAccessException;

	/** The classes of the sections the client shows for the object; null if it has none of its own. */
	@Read @MethodKey(40165)
	DPSectionJavaClassNameInfo readDPSectionJavaClassNames(long objectID) throws ServerAccessException;

	/** What the client needs to know about the tree node of the object. */
	@Read @MethodKey(40166)
	NodeInfoContainer readNodeInfoContainer(long objectID) throws ServerAccessException;
}
