/*
 * Starts a real server from loaded settings and opens a client connection as tester while the
 * server runs. It keeps the workspace model open, creates a tree and a task project in one folder,
 * then renames the tree and checks the open model. Every check goes through child, which drains
 * the Swing event queue before it searches a folder's children by name. The nested finally blocks
 * close the connection before the server is stopped.
 */
package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TaskProjectPanelServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import ln.base_data.text.Name;

/**
 * The workspace tree the client holds open shows workspace elements made, renamed and removed in a
 * workspace folder as the workspace manager does it.
 */
class WorkspaceTreeUpdateTest {

	@Test
	void theOpenWorkspaceTreeFollowsItsElements(@TempDir Path data) throws Exception {
		String base = TestServer.configure(data, "tester", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "tester", "secret");
			try {
				// Model access is cleared before the workspace model is fetched and again after
				// the server stops.
				DataModelAccess.clear();
				TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
				long folder = child(workspace.getRoot(), "Berichten und Analysieren").getObjectID();
				ServletAccess.get(TreeServlet.class).createTree(folder, Name.valueOf("Prüfliste"));
				ServletAccess.get(TaskProjectPanelServlet.class).createTaskProjectModel(folder, Name.valueOf("Abschluss"));
				// The folder is found again after both creations, so the lookup runs after child
				// has drained the event queue.
				TreeDataNode reports = child(workspace.getRoot(), "Berichten und Analysieren");
				assertNotNull(child(reports, "Abschluss"));
				long list = child(reports, "Prüfliste").getObjectID();

				PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
				// The rename is sent as panel data under the key name.
				panels.updateByPanelData(list, Map.of("name", Name.valueOf("Checkliste")));
				// The node under the new name has the tree's earlier id, so the same element was
				// renamed in the open model.
				assertEquals(list, child(child(workspace.getRoot(), "Berichten und Analysieren"), "Checkliste").getObjectID());
			} finally {
				ServerConnection.close();
			}
		} finally {
			server.stop();
			DataModelAccess.clear();
		}
	}

	/** The element of the folder, once the updates the client got are applied (on the event thread). */
	private static TreeDataNode child(TreeDataNode folder, String name) throws Exception {
		SwingUtilities.invokeAndWait(() -> { });
		for (TreeDataNode node : folder.getChildren()) {
			if (name.equals(node.getName().toString())) {
				return node;
			}
		}
		// A missing element fails the test and names what was looked for.
		throw new AssertionError("no element " + name);
	}
}
