/*
 * Two tests drive SectionSearchProvider over the explorer tree of a section and check which node
 * each search selects. The first test writes two deviant financial years into the period model on
 * the server. It then builds the Wirtschaftsjahre section and searches with NEW, NEXT and PREVIOUS
 * in that order. The second builds a chain of three consolidation groups and collapses the top
 * folder before searching for the deepest group. It then checks that the hit is selected and the
 * folder expanded again.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.SearchContext.SearchDirection;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.SectionSearchProvider;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.OrganisationElementSectionGenerator;
import com.calnolio.summa.client.sections.accountview.sectiongenerator.PeriodModelSectionGenerator;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/** The search field of a section's tree whose nodes below its root come from the section's view model. */
class SectionSearchTest {

	/** Administration › Wirtschaftsjahre: Enter, ▼ and ▲ select the deviant years whose names hold the text. */
	@Test
	void theFinancialYearsAreSearchedInTheirSection(@TempDir Path data) throws Exception {
		// Each test has its own TestSession on a temporary directory, and the session is closed
		// when the try block ends.
		try (TestSession session = TestSession.start(data)) {
			// TestServer.write runs the lambda as a write by "tester". It adds WJ April starting
			// in month 4 and WJ Juli starting in month 7.
			TestServer.write("tester", "deviant years as an area's creation makes them", () -> {
				ModelRoot.current().getPeriodModel().addDeviantYear(Name.valueOf("WJ April"), 4);
				return ModelRoot.current().getPeriodModel().addDeviantYear(Name.valueOf("WJ Juli"), 7).getObjectID();
			});
			// The Wirtschaftsjahre node is found by name in the licence-filtered workspace tree.
			// Its section class selects which section the generator builds.
			WorkspaceElementTreeDataNode years = (WorkspaceElementTreeDataNode) GeneralLedgerSectionTest.find(
					((TreeDataModel) DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class)).getRoot(), "Wirtschaftsjahre");
			// A UIController with a no-op callback for stored settings is installed globally
			// before any section is built.
			UIController.install(new UIController(new UserViewConfig(), stored -> { }));
			List<String> selected = new ArrayList<>();
			// Building the section and every search run on the event thread in one invokeAndWait,
			// so the selection read after each search is the one that search made.
			SwingUtilities.invokeAndWait(() -> {
				DefaultExplorerDetailSection section = (DefaultExplorerDetailSection) new PeriodModelSectionGenerator()
						.generate(new SectionGeneratorConfig(null, null, new ClarkAppFrameViewConfigImpl()), years.getSectionClass());
				// The search parameter provider is given 3500L. The section is passed in so the
				// search moves its explorer's selection.
				SectionSearchProvider search = new SectionSearchProvider(section, new SectionSearchProvider.OIDSearchParameterProvider(3500L));
				// NEW selects the first match, NEXT the one after it, and PREVIOUS steps back.
				// With two matches that gives WJ April, WJ Juli and then WJ April again.
				for (SearchDirection direction : List.of(SearchDirection.NEW, SearchDirection.NEXT, SearchDirection.PREVIOUS)) {
					search.search("WJ", direction);
					// The name of the node selected after each search is recorded, so the list
					// holds one entry per direction in the order they were run.
					selected.add(((TreeDataNode) section.getExplorer().getCurrentExplorerNode()).getName().toString());
				}
			});
			// Only the deviant years contain "WJ", so the selection has to go back and forth
			// between those two.
			assertEquals(List.of("WJ April", "WJ Juli", "WJ April"), selected);
		}
	}

	/** Organisationselemente: a hit below the collapsed top folder, whose units stay expanded, is shown, the folder opened again. */
	@Test
	void aHitBelowACollapsedFolderIsShown(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// The display currency OID of the euro model is passed to each group created.
			long currency = TestServer.BookingModel.create().euro().getDisplayCurrencyOID();
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			TreeDataModel organisation = DataModelAccess.get(OrganisationElementDataModelGenerator.class);
			// Each pass creates a group under parent and then makes that group the next parent,
			// giving Konzern › Spedition › Mosel under 1453L.
			long parent = 1453L;
			for (String name : List.of("Konzern", "Spedition", "Mosel")) {
				elements.createConsolidationGroup(parent, (NameData) UIName.DE(name), false, Map.of(), currency, 1700L);
				// Finding the group by name in the organisation model also waits until the
				// client's model holds it, and it supplies the ID needed for the next level.
				parent = TestServer.find(organisation, name).getObjectID();
			}
			// The section opens with Mosel selected, so the tree has already expanded down to it.
			DefaultExplorerDetailSection section = (DefaultExplorerDetailSection) FinancialAreaPanelsTest.open("Organisationselemente",
					new OrganisationElementSectionGenerator(), "Mosel");
			LNTreeTable tree = section.getExplorer().getTreeTable();
			// One-element arrays carry the folder path and the selected name out of the lambda,
			// because captured locals must be effectively final.
			TreePath[] folder = new TreePath[1];
			String[] selected = new String[1];
			SwingUtilities.invokeAndWait(() -> {
				// The parent path of Konzern's node is the top folder that holds the groups.
				folder[0] = tree.getTreePath(FinancialAreaPanelsTest.node(section.getExplorer().getViewModel(), section.getExplorer().getViewModel().getRoot(),
						"Konzern")).getParentPath();
				// The folder is selected before it is collapsed, so the selection is no longer on
				// Mosel when the search starts.
				section.getExplorer().setCurrentExplorerNode(folder[0], 0);
				tree.collapse(folder[0]);
				// Searching is done with a provider given 1452L, a different OID from the first
				// test's 3500L, and starts a new search for Mosel.
				new SectionSearchProvider(section, new SectionSearchProvider.OIDSearchParameterProvider(1452L)).search("Mosel", SearchDirection.NEW);
				selected[0] = ((TreeDataNode) section.getExplorer().getCurrentExplorerNode()).getName().toString();
			});
			assertEquals("Mosel", selected[0]);
			// The hit is only visible if the search expanded the collapsed folder again, and this
			// checks that it did.
			assertTrue(tree.isExpanded(folder[0]));
		}
	}
}
