/*
 * Two end-to-end tests run a test server configured in a JUnit temporary directory and reach it
 * through client-side servlet and data model access. The first builds a task project, a tree and a
 * team model in one workspace folder and creates one task. It keeps the user's own task list and
 * the team list open, deletes the task through the session servlet, and expects both lists to be
 * empty. The second makes a tree as tester, adds a user with only editor database access,
 * reconnects as that user and expects the deletion to be refused. Both read the open lists through
 * names, which first lets the Swing event thread apply the updates the client received.
 */
package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.security.PasswordCoder;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.TreeDMG;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TaskProjectPanelServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.task.TasksOfUsersDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.task.TasksOfUsersDataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.task.UserTasksDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import ln.base_data.text.Name;

/** A task deleted in its project (Löschen) leaves the open lists of the tasks assigned to its user at once. */
class DeletedTaskTest {

	@Test
	void aDeletedTaskLeavesTheOpenTaskListsAtOnce(@TempDir Path data) throws Throwable {
		// The value configure returns is the server base that runLoggedIn takes together with the
		// same credentials it was given.
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			long folder = TestServer.find(workspace, "Berichten und Analysieren").getObjectID();
			TaskProjectPanelServlet tasks = ServletAccess.get(TaskProjectPanelServlet.class);
			// The project, the tree and the team model are all made in the same folder, and each
			// one's id is looked up afterwards by its name with TestServer.find on the workspace
			// model.
			tasks.createTaskProjectModel(folder, Name.valueOf("Abschluss"));
			ServletAccess.get(TreeServlet.class).createTree(folder, Name.valueOf("Prüfliste"));
			tasks.createTasksOfUsersModel(folder, Name.valueOf("Team"));
			TreeDataModel list = DataModelAccess.get(TreeDMG.class, new ObjectDataModelGeneratorParameter(TreeDMG.class,
					TestServer.find(workspace, "Prüfliste").getObjectID()));
			// The task goes into the project and is given the root of the tree as its list, so
			// exactly one task named RE-204 freigeben exists.
			tasks.createTasks(TestServer.find(workspace, "Abschluss").getObjectID(), new long[] {list.getRoot().getObjectID()},
					Name.valueOf("RE-204 freigeben"));
			// The user's task list is opened through the workspace entry Meine Aufgaben, and the
			// team list is filtered to the session user's own id.
			TreeDataModel myTasks = DataModelAccess.get(UserTasksDataModelGenerator.class,
					new ObjectDataModelGeneratorParameter(UserTasksDataModelGenerator.class, TestServer.find(workspace, "Meine Aufgaben").getObjectID()));
			long tester = ServletAccess.get(SessionServlet.class).readSessionUser().getObjectID();
			TreeDataModel team = DataModelAccess.get(TasksOfUsersDataModelGenerator.class,
					new TasksOfUsersDataModelGeneratorParameter(TestServer.find(workspace, "Team").getObjectID(), tester));
			// Both lists hold the one task before the delete, so the empty results afterwards show
			// a removal and not a list that never filled.
			assertEquals(List.of("RE-204 freigeben"), names(myTasks));
			assertEquals(List.of("RE-204 freigeben"), names(team));

			// Löschen › Ja in the project
			ServletAccess.get(SessionServlet.class).deleteObjectsReturningNotDeletable(Set.of(myTasks.getRoot().getChild(0).getObjectID()));
			// The delete targets the first child of the user's task list, which is the single
			// task. One more server call follows it, and both lists are then expected to be empty
			// without being fetched again.
			ServletAccess.get(SessionServlet.class).readModelKey();
			assertEquals(List.of(), names(myTasks));
			assertEquals(List.of(), names(team));
		});
	}

	/** Löschen of a tree by a user who may not change it (an editor without the tree's permission) leaves it, and says so. */
	@Test
	void aUserWithoutTheTreesPermissionDeletesNothing(@TempDir Path data) throws Throwable {
		// The base is kept because the test opens two sessions in turn, first as tester and then
		// as erika.
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.run(() -> {
			TestServer.open(base, "tester", "secret");
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			ServletAccess.get(TreeServlet.class).createTree(TestServer.find(workspace, "Berichten und Analysieren").getObjectID(),
					Name.valueOf("Prüfliste"));
			long list = TestServer.find(workspace, "Prüfliste").getObjectID();
			UserServlet.UserCreationInfo.Builder builder = new UserServlet.UserCreationInfo.Builder();
			builder.setUserName(Name.valueOf("erika"));
			builder.setPassword(PasswordCoder.encode("Lange-Reihe-7"));
			// The new user gets no user-administration access and editor database access.
			builder.setUserRoleStore(new RoleStore(UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR));
			ServletAccess.get(UserServlet.class).createUser(builder.build(), UserTreeDataModel.USER_FOLDER_OID);
			// The tester session is closed before erika's is opened.
			TestServer.close();

			TestServer.open(base, "erika", "Lange-Reihe-7");
			SessionServlet session = ServletAccess.get(SessionServlet.class);
			// The call returns the ids it could not delete, so getting back the tree's id alone
			// means it was refused.
			assertEquals(Set.of(list), session.deleteObjectsReturningNotDeletable(Set.of(list)));
			// still there, with nothing else that keeps it
			assertNull(session.readKillRefusal(list));
		});
	}

	/** The tasks the open list shows, once the updates the client got are applied (on the event thread). */
	private static List<String> names(TreeDataModel tasks) throws Exception {
		// An empty task run with invokeAndWait returns only after every event already queued on
		// the Swing thread has run. Any model updates queued before the call are therefore applied
		// before the children are read.
		SwingUtilities.invokeAndWait(() -> { });
		List<String> names = new ArrayList<>();
		// Names keep the order of the root's children, and List equality checks that order.
		for (TreeDataNode task : tasks.getRoot().getChildren()) {
			names.add(task.getName().toString());
		}
		return names;
	}
}
