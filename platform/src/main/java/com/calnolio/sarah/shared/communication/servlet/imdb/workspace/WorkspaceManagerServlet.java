/*
 * Declares the calls for the workspace manager's settings. They write and read the list of file
 * types allowed for upload, and read all directory structures as tree nodes. Each call is marked
 * as a read or an update.
 */
package com.calnolio.sarah.shared.communication.servlet.imdb.workspace;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.List;

/**
 * Settings of the workspace manager.
 */
@Servlet(4014)
public interface WorkspaceManagerServlet extends PackagedResponseServlet {

	/**
	 * Writes the list that readFileTypeUploadWhitelist returns, with file types as plain Strings.
	 */
	@Update @MethodKey(40138)
	void updateFileTypeUploadWhitelist(List<String> fileTypes) throws ServerAccessException;

	@Read @MethodKey(40139)
	List<String> readFileTypeUploadWhitelist() throws ServerAccessException;

	/**
	 * Takes no argument, so it covers every directory structure and not just one object's.
	 */
	@Read @MethodKey(40140)
	List<TreeDataNode> readAllDirectoryStructures() throws ServerAccessException;
}
