/*
 * Checks the workspace search of the Arbeitsbereiche manager against a running session. A task
 * project and a users' tasks model are made under Berichten und Analysieren, and the project gets
 * a description. The manager's section is then generated on the Swing thread, and a
 * WorkspaceSearchProvider searches it once by a node name and once by description text. Both hits
 * leave the event thread through a two-slot array and are checked after invokeAndWait returns.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.SearchContext.SearchDirection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TaskProjectPanelServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.misc.WorkspaceSearchProvider;
import com.calnolio.summa.client.sections.sectionconfiguration.sectiongenerator.WorkspaceManagerSectionGenerator;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;

import ln.base_data.text.Name;

/** The search field of Administration › Arbeitsbereiche, its default option "Beschreibung" ticked. */
class WorkspaceSearchTest {

	@Test
	void theSearchFieldFindsByNameAndByDescriptionPastElementsWithoutOne(@TempDir Path data) throws Exception {
		// The session is closed when the block ends, also when an assertion fails, and its data
		// lives in the temporary directory JUnit supplies.
		try (TestSession session = TestSession.start(data)) {
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			TreeDataNode reports = GeneralLedgerSectionTest.find(workspace.getRoot(), "Berichten und Analysieren");
			TaskProjectPanelServlet tasks = ServletAccess.get(TaskProjectPanelServlet.class);
			// Both models go into the same folder. Their names are what the searches later reach:
			// Team by its name, Abschluss only through its description.
			tasks.createTaskProjectModel(reports.getObjectID(), Name.valueOf("Abschluss"));
			tasks.createTasksOfUsersModel(reports.getObjectID(), Name.valueOf("Team"));
			long project = GeneralLedgerSectionTest.find(workspace.getRoot(), "Abschluss").getObjectID();
			// The panel data is copied into a mutable map so that only the description key is
			// replaced. The whole map is then written back, so the other values stay as the server
			// returned them.
			Map<String, Object> panel = new HashMap<>(ServletAccess.get(PanelDataServlet.class).readPanelData(project));
			panel.put("descriptionMediaDocument", MediaDocument.fromString("Bankabstimmung", true));
			ServletAccess.get(PanelDataServlet.class).updateByPanelData(project, panel);
			WorkspaceElementTreeDataNode manager = (WorkspaceElementTreeDataNode) GeneralLedgerSectionTest.find(
					GeneralLedgerSectionTest.find(workspace.getRoot(), "Administration"), "Arbeitsbereiche");
			// The UIController is installed before any section is built. Its store callback
			// ignores what it is given, so view settings changed here are not kept.
			UIController.install(new UIController(new UserViewConfig(), stored -> { }));
			// The lambda passed to invokeAndWait cannot assign locals, so the array carries both
			// hits out of the event thread.
			Object[] found = new Object[2];
			SwingUtilities.invokeAndWait(() -> {
				DefaultExplorerDetailSection section = (DefaultExplorerDetailSection) new WorkspaceManagerSectionGenerator()
						.generate(new SectionGeneratorConfig(null, null, new ClarkAppFrameViewConfigImpl()), manager.getSectionClass());
				WorkspaceSearchProvider search = new WorkspaceSearchProvider(section);
				// from the root down, past Start, Meine Aufgaben and Meine Beobachtungen, which have no description
				found[0] = search.search("Team", SearchDirection.NEW);
				// Bankabstimmung matches no node name, so a hit on Abschluss can only come from
				// searching descriptions.
				found[1] = search.search("Bankabstimmung", SearchDirection.NEW);
			});
			// Hits come back as Object and are cast to TreeDataNode. Their names show which node
			// each search reached.
			assertEquals("Team", ((TreeDataNode) found[0]).getName().toString());
			assertEquals("Abschluss", ((TreeDataNode) found[1]).getName().toString());
		}
	}
}
