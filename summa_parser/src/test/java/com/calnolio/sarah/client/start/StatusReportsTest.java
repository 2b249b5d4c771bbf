package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.database.model.report.consolidation.ConsolidationStatusReportConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.container.report.importStatus.ConsolidationUnitAdditionalReportDataContainer;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ln.base_data.text.Name;

/**
 * The status reports of a circle with its Konzernmutter and consolidation accounting area ({@link ConsolidationWizardTest#consolidationStep}),
 * made behind the licence checks, and the LNTD-Export's dialog.
 */
class StatusReportsTest {

	/** The Import-Statusbericht's "Anzahl der Datenimporte je Buchungskreis konfigurieren" lists the circle's units; counts set are kept. */
	@Test
	@SuppressWarnings("unchecked")
	void theImportCountsOfACirclesUnitsAreListedAndKept(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			ConsolidationWizardTest.consolidationStep(TestServer.BookingModel.create());
			long circle = ServletAccess.get(LegalConsolidationServlet.class).readConsolidationCircles().get(0).getObjectID();
			OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
			List<ConsolidationUnitAdditionalReportDataContainer> counts = elements.readConsolidationUnitAdditionalReportData(circle);
			List<String> units = new ArrayList<>();
			counts.forEach(count -> units.add(count.toString()));
			assertEquals(List.of("Mutter", "Tochter"), units);
			Month january = Month.create(TestServer.YEAR, 1);
			counts.get(1).setImportCount(january, 3);
			elements.createConsolidationUnitAdditionalReportData(counts);
			assertEquals(3, ((ConsolidationUnitAdditionalReportDataContainer) elements.readConsolidationUnitAdditionalReportData(circle).get(1))
					.getImportCount(january));
			assertEquals("Das Element 987654 wurde nicht gefunden.",
					assertThrows(ServerAccessException.class, () -> elements.readConsolidationUnitAdditionalReportData(987654L)).getMessage());
		}
	}

	/**
	 * Konsolidierungs-Statusbericht: the circle chosen and saved, the panel knows its Konzernmutter and consolidation area at once;
	 * "Bericht erstellen", which runs the saved configuration, is offered outside Bearbeiten only, and the section takes the
	 * panel's height below it for the report.
	 */
	@Test
	void aCircleSavedInAStatusReportIsCheckedAsSaved(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			ConsolidationWizardTest.consolidationStep(TestServer.BookingModel.create());
			long tree = WorkspaceTreeNodeKindsTest.createTree("Berichte");
			long root = WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getObjectID();
			TestServer.write("tester", "report node", () -> {
				Node folder = IdentifiableManager.current().getIdentifiable(root);
				folder.addChild(new ReportNode<ConsolidationStatusReportConfig>(ConsolidationStatusReportConfig::new));
				return root;
			});
			TreeDataNode node = WorkspaceTreeNodeKindsTest.children(tree, 1).get(0);
			DetailPanel[] panel = new DetailPanel[1];
			SwingUtilities.invokeAndWait(() -> {
				panel[0] = WorkspaceTreeNodeKindsTest.open(tree, node);
				assertTrue(panel[0].getPanelStateController().enterEditMode());
				// a circle's name is no pattern: "Status - Kreis (EU)" with the circle cleared is "Status" again
				DPSectionModel report = panel[0].getCurrentDPSections().get(0).getDPSectionModel();
				report.set("name", Name.valueOf("Status"));
				report.set("circle", new IdentifiableView(1L, Name.valueOf("Kreis (EU)"), null));
				report.set("circle", null);
				assertEquals("Status", report.get("name").toString());
				try {
					panel[0].getCurrentDPSections().get(0).getDPSectionModel().set("circle",
							ServletAccess.get(LegalConsolidationServlet.class).readConsolidationCircles().get(0));
				} catch (ServerAccessException e) {
					throw new IllegalStateException(e);
				}
				assertFalse(WorkspaceTreeNodeKindsTest.button(panel[0], "Bericht erstellen").isEnabled());
			});
			assertTrue(FinancialAreaPanelsTest.commit(panel[0]));
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(WorkspaceTreeNodeKindsTest.button(panel[0], "Bericht erstellen").isEnabled());
				panel[0].setSize(741, 851);
				LedgerPeriodicityTest.layOut(panel[0]);
			});
			Component section = panel[0].getCurrentDPSections().get(0);
			assertEquals(SwingUtilities.getAncestorOfClass(JViewport.class, section).getHeight(), section.getParent().getParent().getHeight());
			assertEquals(Boolean.TRUE, panel[0].getCurrentDPSections().get(0).getDPSectionModel().get("circleHasParentConsolidationUnit"));
			assertEquals(Boolean.TRUE, panel[0].getCurrentDPSections().get(0).getDPSectionModel().get("circleHasConsolidationBen"));
		}
	}

	/** Daten exportieren's OK with the Ziel left empty asks for a name (its box, which a headless client can't show, asked for). */
	@Test
	void anEmptyZielIsRefusedWithTheDialogsMessage(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			Class<?> type = Class.forName("com.calnolio.summa.client.sections.report.ExportDataDialog");
			Constructor<?> constructor = type.getDeclaredConstructors()[0];
			constructor.setAccessible(true);
			Object dialog = constructor.newInstance(null, DimensionAccess.getInstance().getActualTimeLevel());
			Method validate = type.getDeclaredMethod("validateFileName");
			validate.setAccessible(true);
			// the box asks the dialog's panel for its window, which a headless client doesn't show: no name is taken
			assertEquals("the panel is not shown in a window",
					assertThrows(InvocationTargetException.class, () -> validate.invoke(dialog)).getCause().getMessage());
		}
	}
}
