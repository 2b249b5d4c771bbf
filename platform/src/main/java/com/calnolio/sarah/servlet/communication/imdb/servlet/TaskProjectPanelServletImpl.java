package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.TaskProjectPanelServlet;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

/**
 * Task projects and the workspaces of other users' tasks. The model has no task project model (its
 * part is stored empty) and no workspace for other users' tasks, so creating and copying them is
 * refused to those allowed to configure workspaces.
 */
public class TaskProjectPanelServletImpl extends AbstractIMDBServlet implements TaskProjectPanelServlet {

	private static final Data NO_TASK_PROJECTS = UIText.DE("Dieses Modell kennt keine Aufgabenprojekte.");

	@Override
	public void executeWritingCreateCopy(long objectID, Name name, boolean allTaskNodesToOpenedState, byte offsetType, int offset)
			throws ServerAccessException {
		checkConfigure();
		throw new ServerAccessException(NO_TASK_PROJECTS);
	}

	@Override
	public void createTaskProjectModel(long parentObjectID, Name name) throws ServerAccessException {
		checkConfigure();
		throw new ServerAccessException(NO_TASK_PROJECTS);
	}

	@Override
	public void createTasksOfUsersModel(long parentObjectID, Name name) throws ServerAccessException {
		checkConfigure();
		throw new ServerAccessException(UIText.DE("Dieses Modell kennt keinen Arbeitsbereich für die Aufgaben anderer Benutzer."));
	}

	private static void checkConfigure() throws ServerAccessException {
		if (!com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.CustomizingPermissions.ConfigureWorkspaceManager)) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung, Arbeitsbereiche anzulegen."));
		}
	}
}
