/*
 * Creates task projects and workspaces of other users' tasks under a folder, copies a task project
 * next to itself, and creates tasks for model elements in a project. The three creating operations
 * check the workspace configuration permission before anything else, while createTasks instead
 * needs write permission on the project. Projects are made through create, which checks the name
 * before taking a new object ID.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.sarah.database.model.task.TaskNode;
import com.calnolio.sarah.database.model.task.TaskProjectModel;
import com.calnolio.sarah.database.model.task.Taskable;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.task.TasksOfUsersModel;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.TaskProjectPanelServlet;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.user.database.model.User;

import java.util.ArrayList;
import java.util.Iterator;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Task projects and the workspaces of other users' tasks, created in a workspace folder by those allowed to
 * configure workspaces, and the tasks of a task project.
 */
public class TaskProjectPanelServletImpl extends AbstractIMDBServlet implements TaskProjectPanelServlet {

	/**
	 * A copy of the task project next to it, with its folders and tasks; all tasks open again if asked. The tasks
	 * carry no dates, so the offset moves nothing.
	 */
	@Override
	public void executeWritingCreateCopy(long objectID, Name name, boolean allTaskNodesToOpenedState, byte offsetType, int offset)
			throws ServerAccessException {
		// The permission comes before the lookup, so a caller without it fails the same way
		// whatever the ID.
		checkConfigure();
		TaskProjectModel original = ServletObjects.find(objectID, TaskProjectModel.class);
		ServletObjects.checkPermission(original, false);
		// The copy gets the original's parent folder and the given name; an empty name fails here
		// before any child is pasted.
		TaskProjectModel copy = create(original.getParent(), name);
		// Loops over a copy of the child list so the loop is not disturbed if pasting changes the
		// original's list.
		for (Node child : new ArrayList<>(original.getRoot().getChildren())) {
			copy.getRoot().pasteChild(child, true);
		}
		if (allTaskNodesToOpenedState) {
			// Only done tasks are changed; other nodes and open tasks keep their state.
			for (Iterator<Node> nodes = copy.getRoot().getTreeIterator(); nodes.hasNext();) {
				Node node = nodes.next();
				if (node instanceof TaskNode && ((TaskNode) node).isDone()) {
					((TaskNode) node).setDone(false);
				}
			}
		}
	}

	@Override
	public void createTaskProjectModel(long parentObjectID, Name name) throws ServerAccessException {
		checkConfigure();
		create(ServletObjects.find(parentObjectID, Folder.class), name);
	}

	@Override
	public void createTasksOfUsersModel(long parentObjectID, Name name) throws ServerAccessException {
		checkConfigure();
		if (name == null || name.isNIL()) {
			throw new ServerAccessException(UIText.DE("Der Arbeitsbereich braucht einen Namen."));
		}
		// The name is checked first, so an empty one is refused before the workspace is created.
		new TasksOfUsersModel((NameData) NameAndAttributes.valueOf(name)).setParent(ServletObjects.find(parentObjectID, Folder.class));
	}

	/** The tasks are kept below the root folder of the project; the elements must be ones tasks can be attached to. */
	@Override
	public void createTasks(long projectObjectID, long[] taskableObjectIDs, Name name) throws ServerAccessException {
		TaskProjectModel project = ServletObjects.find(projectObjectID, TaskProjectModel.class);
		ServletObjects.checkPermission(project, true);
		// Checked before the loop, so an empty name creates no task at all.
		if (name == null || name.isNIL()) {
			throw new ServerAccessException(UIText.DE("Die Aufgabe braucht einen Namen."));
		}
		User user = ServletObjects.find(getSession().getSessionUser().getObjectID(), User.class);
		// One new task per element, each with the same name and assigned to the session's user:
		// three IDs give three tasks under the project root. An empty array creates nothing. A
		// lookup or permission failure part way leaves the tasks made for earlier IDs in place.
		for (long taskableObjectID : taskableObjectIDs) {
			Taskable taskable = ServletObjects.find(taskableObjectID, Taskable.class);
			ServletObjects.checkPermission(taskable, false);
			TaskNode task = new TaskNode();
			task.setName((NameData<?>) NameAndAttributes.valueOf(name));
			project.getRoot().addChild(task);
			taskable.addTaskNode(task);
			task.assignUser(user);
		}
	}

	@NotNull
	private static TaskProjectModel create(@NotNull Folder parent, Name name) throws ServerAccessException {
		if (name == null || name.isNIL()) {
			throw new ServerAccessException(UIText.DE("Das Aufgabenprojekt braucht einen Namen."));
		}
		// The object ID is taken only after the name has passed the check.
		TaskProjectModel project = new TaskProjectModel(IdentifiableManager.current().createObjectID(), (NameData) NameAndAttributes.valueOf(name));
		project.setParent(parent);
		return project;
	}

	private static void checkConfigure() throws ServerAccessException {
		if (!com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.CustomizingPermissions.ConfigureWorkspaceManager)) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung, Arbeitsbereiche anzulegen."));
		}
	}
}
