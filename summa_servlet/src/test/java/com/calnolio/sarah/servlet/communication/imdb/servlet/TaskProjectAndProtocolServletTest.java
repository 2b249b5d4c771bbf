/*
 * Starts a test server on a temporary data folder and opens a client for user tester. It drives
 * servlets to make a task project, a tree, a task, a copy of the project and a tasks-of-users
 * workspace, then stops the server and starts it again on the same folder. The second session
 * checks that what was made is read back. The helpers clear the client's data model cache before
 * reading the workspace, so each count comes from the server and not from a stale model. The order
 * is configure, start, open, then close before stop. The field `shown` carries the folder's child
 * count across the restart.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.TreeDMG;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.CorporateDesignServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.OperationProtocolServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TaskProjectPanelServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.task.TaskTreeDataNode;
import com.calnolio.sarah.shared.datamodel.task.TasksOfUsersDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.task.TasksOfUsersDataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.task.UserTasksDataModelGenerator;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;

import ln.base_data.text.Name;

/**
 * Task projects made and copied, a task added and listed, and a workspace of other users' tasks made, in the workspace
 * folder "Berichten und Analysieren" as the workspace manager does,
 * and the operation protocol of the server's starts and writes, both kept across a restart.
 */
class TaskProjectAndProtocolServletTest {

	@Test
	void taskProjectsAndTheOperationProtocolAreKept(@TempDir Path data) throws Exception {
		// configure comes first because each open below takes the base it returns, and both starts
		// load their settings only after it.
		String base = TestServer.configure(data, "tester", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		// Assigned only inside the first session and compared after the restart, so it must be set
		// after every creation there.
		int shown;
		try {
			TestServer.open(base, "tester", "secret");
			try {
				long folder = folder("Berichten und Analysieren").getObjectID();
				TaskProjectPanelServlet servlet = ServletAccess.get(TaskProjectPanelServlet.class);
				// The create calls' results are not used; each element's id is found afterwards by
				// its name in the folder, read afresh.
				servlet.createTaskProjectModel(folder, Name.valueOf("Abschluss"));
				ServletAccess.get(TreeServlet.class).createTree(folder, Name.valueOf("Prüfliste"));
				long project = child(folder("Berichten und Analysieren"), "Abschluss").getObjectID();
				// rootOf turns the tree element's id into the id of its root node, and the task is
				// made on that root.
				long list = rootOf(child(folder("Berichten und Analysieren"), "Prüfliste").getObjectID());
				// An empty name is refused, and the failure arrives at the client as
				// ServerAccessException.
				assertThrows(ServerAccessException.class, () -> servlet.createTaskProjectModel(folder, Name.NIL));
				// a task on the tree's root folder, kept in the project and assigned to the user: listed in "Meine Aufgaben"
				servlet.createTasks(project, new long[] {list}, Name.valueOf("Prüfen"));
				assertEquals(List.of("Prüfen"), myTasks());
				// The task goes with the copy, which is why two tasks named "Prüfen" are listed
				// after the restart.
				servlet.executeWritingCreateCopy(project, Name.valueOf("Abschluss Kopie"), true, (byte) 0, 0);
				servlet.createTasksOfUsersModel(folder, Name.valueOf("Team"));
				// Counted after every creation in this session; the same count must hold once the
				// model is read back.
				shown = folder("Berichten und Analysieren").getChildCount();
				assertTrue(ServletAccess.get(CorporateDesignServlet.class).readTrueTypeFonts().isEmpty());
				// Only two entries so far: the start on a new model, and the write.
				assertEquals(List.of("Server gestartet, Modell neu angelegt", "Modell in den Datenordner geschrieben"), protocol());
			} finally {
				ServerConnection.close();
			}
		} finally {
			server.stop();
		}
		// Same settings and data folder, so this start reads the model that the first server
		// wrote.
		server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "tester", "secret");
			try {
				TreeDataNode folder = folder("Berichten und Analysieren");
				// An equal count shows that nothing in the folder was lost or added by the write
				// and read.
				assertEquals(shown, folder.getChildCount());
				// The delegate class names the server-side type, which shows the copy is a task
				// project and not only a node with the right name.
				assertEquals("com.calnolio.sarah.database.model.task.TaskProjectModel", child(folder, "Abschluss Kopie").getDelegateClass());
				// the task and its copy, still about the tree's root folder
				assertEquals(List.of("Prüfen", "Prüfen"), myTasks());
				TreeDataNode myTasks = child(folder("Aufgaben"), "Meine Aufgaben");
				TreeDataModel tasks = DataModelAccess.get(UserTasksDataModelGenerator.class,
						new ObjectDataModelGeneratorParameter(UserTasksDataModelGenerator.class, myTasks.getObjectID()));
				// The first listed task's taskable must be the root found anew in the read-back
				// tree, not just a task with the right name.
				assertEquals(rootOf(child(folder, "Prüfliste").getObjectID()),
						((TaskTreeDataNode) tasks.getRoot().getChild(0)).getTaskable().getObjectID());
				// the workspace of other users' tasks lists those of the user chosen there
				TreeDataModel users = DataModelAccess.get(UserDataModelGenerator.class);
				// Takes the first user under the first group of the user model as tester, the one
				// user that configure sets up.
				long tester = users.getRoot().getChild(0).getChild(0).getObjectID();
				TreeDataModel testersTasks = DataModelAccess.get(TasksOfUsersDataModelGenerator.class,
						new TasksOfUsersDataModelGeneratorParameter(child(folder, "Team").getObjectID(), tester));
				// Two tasks for tester, the original and the one copied with the project.
				assertEquals(2, testersTasks.getRoot().getChildCount());
				List<String> protocol = protocol();
				// Two entries come from the first session and two from the restart. On failure the
				// message prints the whole list.
				assertEquals(4, protocol.size(), protocol.toString());
				assertEquals("Server gestartet, Modell aus dem Datenordner gelesen", protocol.get(3));
			} finally {
				ServerConnection.close();
			}
		} finally {
			server.stop();
		}
	}

	/** The workspace folder, as a client reads it afresh. */
	private static TreeDataNode folder(String name) {
		// Dropping the cached models makes the get below ask the server again; without this, a
		// folder read earlier would hide children made since.
		DataModelAccess.clear();
		TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
		// Searches only the workspace root's direct children and matches on the name's text. The
		// first match wins, and no match fails the test.
		for (TreeDataNode node : workspace.getRoot().getChildren()) {
			if (name.equals(node.getName().toString())) {
				return node;
			}
		}
		throw new AssertionError("no folder " + name);
	}

	/**
	 * Searches direct children only and takes the first whose name text matches. There is no
	 * clearing here, so the node is as current as the folder it was taken from.
	 */
	private static TreeDataNode child(TreeDataNode folder, String name) {
		for (TreeDataNode node : folder.getChildren()) {
			if (name.equals(node.getName().toString())) {
				return node;
			}
		}
		throw new AssertionError("no element " + name);
	}

	/**
	 * Loads the tree's data model, keyed by the tree element's object id, and returns the id of
	 * that model's root node.
	 */
	private static long rootOf(long treeOID) {
		TreeDataModel tree = DataModelAccess.get(TreeDMG.class, new ObjectDataModelGeneratorParameter(TreeDMG.class, treeOID));
		return tree.getRoot().getObjectID();
	}

	/** The names of the tasks in the user's "Meine Aufgaben". */
	private static List<String> myTasks() {
		// folder clears the cache first, so the task list below is read fresh. Names come in the
		// order of the root's children.
		long myTasks = child(folder("Aufgaben"), "Meine Aufgaben").getObjectID();
		TreeDataModel tasks = DataModelAccess.get(UserTasksDataModelGenerator.class,
				new ObjectDataModelGeneratorParameter(UserTasksDataModelGenerator.class, myTasks));
		List<String> names = new ArrayList<>();
		for (TreeDataNode task : tasks.getRoot().getChildren()) {
			names.add(task.getName().toString());
		}
		return names;
	}

	/**
	 * Reads the server's operation protocol as a table and keeps the text in column 1 of each row,
	 * in row order. String.valueOf turns an empty cell into "null" rather than failing.
	 */
	private static List<String> protocol() throws ServerAccessException {
		SimpleTableReport report = ServletAccess.get(OperationProtocolServlet.class).readOperationProtocol();
		List<String> texts = new ArrayList<>();
		for (SimpleTableReport.Row row : report.getRows()) {
			texts.add(String.valueOf(row.getValue(1)));
		}
		return texts;
	}
}
