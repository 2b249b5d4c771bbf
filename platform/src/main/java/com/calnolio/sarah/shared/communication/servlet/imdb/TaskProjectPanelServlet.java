package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import ln.base_data.text.Name;

/**
 * Task projects, their copies and their tasks.
 */
@Servlet(4011)
public interface TaskProjectPanelServlet extends PackagedResponseServlet {

	@ExecuteWriting @MethodKey(40131)
	void executeWritingCreateCopy(long objectID, Name name, boolean allTaskNodesToOpenedState, byte offsetType, int offset) throws ServerAccessException;

	@Create @MethodKey(40132)
	void createTaskProjectModel(long parentObjectID, Name name) throws ServerAccessException;

	@Create @MethodKey(40133)
	void createTasksOfUsersModel(long parentObjectID, Name name) throws ServerAccessException;

	/** A task of the given name in the task project for each of the elements (by object id), assigned to the session's user. */
	@Create @MethodKey(40177)
	void createTasks(long projectObjectID, long[] taskableObjectIDs, Name name) throws ServerAccessException;
}
