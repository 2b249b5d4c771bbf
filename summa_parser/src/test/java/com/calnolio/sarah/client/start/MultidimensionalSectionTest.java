/*
 * Tests of the Smart Accounting workspace element, which the recursive find locates by name in the
 * licence-filtered workspace tree. The first test builds the section generator by reflection from
 * the class name the section class carries and checks its refusal. It then reads the section's
 * tree through MultidimensionalTreeDMG, keyed by time level and accounting area. The middle tests
 * create an inner tree directly on the server, put a node under its root and edit it in a
 * DetailPanel, then check what the server, or a model read earlier, returns afterwards. The last
 * test needs a display and reads the client frame's status label. Each test opens its own
 * TestSession on a temporary directory and closes it when done.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.net.URI;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.database.model.tree.multidimension.DimensionKey;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.MultidimensionalTreeDMG;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MultidimensionalTreeServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.DimensionsDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.MultidimensionalTreeSectionClass;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.sarah.shared.workspace.NodeIDs;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialStatementServlet;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * The Smart Accounting workspace of a new model opens its section through the generator its section class names,
 * which refuses while no accounting area can be shown; the section's tree comes from the server.
 */
class MultidimensionalSectionTest {

	@Test
	void smartAccountingNamesItsSectionAndReadsItsTree(@TempDir Path data) throws Exception {
		// The session is opened in try-with-resources, so it is closed even when an assertion
		// inside fails.
		try (TestSession session = TestSession.start(data)) {
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			// find returns null when no workspace node has this name together with a
			// MultidimensionalTreeSectionClass; the next assertion turns that into a plain failure
			// instead of a later NullPointerException.
			MultidimensionalTreeSectionClass sectionClass = find(workspace.getRoot(), "Smart Accounting");
			assertNotNull(sectionClass);
			// The generator is created by name through its no-argument constructor; asSubclass
			// throws ClassCastException if the named class is not a SectionGenerator.
			SectionGenerator generator = Class.forName(sectionClass.getGeneratorClassName()).asSubclass(SectionGenerator.class)
					.getDeclaredConstructor().newInstance();
			// generate gets null as its first argument; the test expects the refusal to come
			// before that argument is needed.
			InsufficientSectionAccessException refused = assertThrows(InsufficientSectionAccessException.class,
					() -> generator.generate(null, sectionClass));
			// The message is also passed as the failure text, so a changed refusal shows up in the
			// report.
			assertTrue(refused.getMessage().contains("Buchungskreisen"), refused.getMessage());

			// the section's tree for a time level and accounting area: a root standing for the tree, without an inner tree yet
			long treeOID = sectionClass.getTreeOID();
			// The parameter names the generator class and the tree OID; the dimension elements set
			// on the next lines complete the key under which the data model is requested.
			DimensionsDataModelGeneratorParameter key = new DimensionsDataModelGeneratorParameter(MultidimensionalTreeDMG.class, treeOID);
			long timeLevel = SummaKeys.Constants.TimeLevelStatus.ACTUAL_TIME_LEVEL_OID;
			key.setDimensionElement(TreeDimension.TIME_LEVEL, timeLevel);
			key.setDimensionElement(TreeDimension.ACCOUNTING_AREA, timeLevel);
			TreeDataModel tree = DataModelAccess.get(MultidimensionalTreeDMG.class, key);
			// The root of the returned model carries the OID of the multidimensional tree itself,
			// not the OID of an inner tree.
			assertEquals(treeOID, tree.getRoot().getObjectID());
			// the section's root, where Neu fetches the inner tree before it makes a node
			assertEquals(treeOID, sectionClass.getDefaultRootNodeOID());
			// No inner tree exists yet for this key, so the root has no children.
			assertEquals(0, tree.getRoot().getChildCount());
			// The tree type is read from the server's node info for the same OID.
			assertEquals(NodeInfoContainer.TreeInfo.TreeType.FAST_CLOSE,
					ServletAccess.get(TreeServlet.class).readNodeInfoContainer(treeOID).getTreeInfo().getTreeType());
			// its inner trees need the licence of the kind
			assertThrows(ServerAccessException.class, () -> ServletAccess.get(MultidimensionalTreeServlet.class)
					.createMultidimensionalTree(treeOID, Map.of(TreeDimension.TIME_LEVEL, timeLevel, TreeDimension.ACCOUNTING_AREA, timeLevel)));
		}
	}

	@Test
	void aSingleFinancialStatementSavesItsNameAndPeriod(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// The accounting area BK1 uses the euro booking model; its OID becomes the
			// accounting-area dimension of the inner tree made below.
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), TestServer.BookingModel.create().euro().getObjectID(), 1700L);
			long treeOID = find(DataModelAccess.<TreeDataModel>get(WorkspaceLicenseFilteredDataModelGenerator.class).getRoot(), "Smart Accounting").getTreeOID();
			// the area's tree on the actual time level "Dummy", made as MultidimensionalTreeServlet makes it behind the licence check of the kind
			long inner = TestServer.write("tester", "inner tree behind the licence check", () -> IdentifiableManager.current()
					.<MultidimensionalTree>getIdentifiable(treeOID).getOrCreateTree(new DimensionKey(Map.of(TreeDimension.TIME_LEVEL,
							SummaKeys.Constants.TimeLevelStatus.ACTUAL_TIME_LEVEL_OID, TreeDimension.ACCOUNTING_AREA, area))).getObjectID());
			// The statement is created with a range from january to january.createPeriod(11); the
			// edit below narrows it to january.createPeriod(2).
			Month january = Month.create(TestServer.YEAR, 1);
			// The statement is created directly under the inner tree's root, so statement(inner)
			// later finds it as the root's first child.
			ServletAccess.get(FinancialStatementServlet.class).createSmartAccountingFinancialStatementNode(
					WorkspaceTreeNodeKindsTest.tree(inner).getRoot().getObjectID(), new MonthRange(january, january.createPeriod(11)), Name.valueOf("EA 2026"));

			DetailPanel panel = WorkspaceTreeNodeKindsTest.open(inner, statement(inner));
			// Values can be set on the section model only after edit mode is entered, and the
			// assertion checks that it was.
			assertTrue(panel.getPanelStateController().enterEditMode());
			DPSectionModel statement = panel.getCurrentDPSections().get(0).getDPSectionModel();
			statement.set("name", Name.valueOf("EA 2026 Q1"));
			statement.set("monthRange", new MonthRange(january, january.createPeriod(2)));
			// commitChanges returns true when the changes were stored.
			assertTrue(panel.getPanelStateController().commitChanges());

			// A fresh panel is opened from the server's tree, so the assertions read what was
			// saved rather than the model that was just edited.
			statement = WorkspaceTreeNodeKindsTest.open(inner, statement(inner)).getCurrentDPSections().get(0).getDPSectionModel();
			assertEquals("EA 2026 Q1", statement.get("name").toString());
			assertEquals(new MonthRange(january, january.createPeriod(2)), statement.get("monthRange"));
		}
	}

	@Test
	void aFolderRenamedAfterTheBuchungskreisWasSwitchedAwayAndBackShowsItsNewName(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// Both areas share one euro booking model and differ only in name.
			long euro = TestServer.BookingModel.create().euro().getObjectID();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), euro, 1700L);
			long other = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK2"), euro, 1700L);
			long treeOID = find(DataModelAccess.<TreeDataModel>get(WorkspaceLicenseFilteredDataModelGenerator.class).getRoot(), "Smart Accounting").getTreeOID();
			long inner = TestServer.write("tester", "inner tree behind the licence check", () -> IdentifiableManager.current()
					.<MultidimensionalTree>getIdentifiable(treeOID).getOrCreateTree(new DimensionKey(Map.of(TreeDimension.TIME_LEVEL,
							SummaKeys.Constants.TimeLevelStatus.ACTUAL_TIME_LEVEL_OID, TreeDimension.ACCOUNTING_AREA, area))).getObjectID());
			// The folder is created under the inner tree of the first area only.
			TestServer.createNode("tester", WorkspaceTreeNodeKindsTest.tree(inner).getRoot().getObjectID(), NodeIDs.DIRECTORY_STRUCTURE_TASKABLE_FOLDER, "Abschluss Hafen 2026");
			// shown is the model of the first area's tree; it is kept and checked at the end.
			TreeDataModel shown = DataModelAccess.get(MultidimensionalTreeDMG.class, key(treeOID, area));
			// Requesting the second area's tree stands for switching the Buchungskreis away; the
			// model it returns is not used.
			DataModelAccess.get(MultidimensionalTreeDMG.class, key(treeOID, other));

			// The panel is opened on the folder, the first child of the root in shown.
			DetailPanel panel = WorkspaceTreeNodeKindsTest.open(inner, shown.getRoot().getChildren().get(0));
			// Entering edit mode and changing the value run on the event dispatch thread, where
			// the panel's Swing state lives.
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(panel.getPanelStateController().enterEditMode());
				panel.getCurrentDPSections().get(0).getDPSectionModel().set("name", Name.valueOf("Abschluss Hafen Q4"));
			});
			// The commit goes through FinancialAreaPanelsTest.commit, which returns true when the
			// change was stored.
			assertTrue(FinancialAreaPanelsTest.commit(panel));
			// the changes come back with the client's next request
			ServletAccess.get(TreeServlet.class).readNodeInfoContainer(treeOID);
			// An empty invokeAndWait returns only after every event queued before it on the event
			// dispatch thread has run, so updates delivered by the request reach shown before the
			// assertion.
			SwingUtilities.invokeAndWait(() -> { });
			// The node is read from the model loaded before the switch, so the assertion checks
			// that this model took the new name, not a freshly read one.
			assertEquals("Abschluss Hafen Q4", shown.getRoot().getChildren().get(0).getName().toString());
		}
	}

	/** Read before any test's TestSession switches the JVM to headless (AWT keeps the first answer). */
	private static final boolean HEADLESS = GraphicsEnvironment.isHeadless();

	@Test
	void konzernabschluesseRefusedShowsTheRefusalsLinesInTheStatusBar(@TempDir Path data) throws Exception {
		// Without a display the test is skipped rather than failed.
		assumeFalse(HEADLESS, "the window needs a display");
		try (TestSession session = TestSession.start(data)) {
			// A one-element array lets the lambda on the event dispatch thread hand the frame back
			// to the test thread.
			SummaClientFrame[] frame = new SummaClientFrame[1];
			// The frame is built on the event dispatch thread with a loopback address.
			SwingUtilities.invokeAndWait(() -> frame[0] = new SummaClientFrame(URI.create("http://127.0.0.1/")));
			// The frame's tree and status label are read through FinancialAreaPanelsTest.field
			// under the names tree and status.
			JTree tree = (JTree) FinancialAreaPanelsTest.field(frame[0], "tree");
			JLabel status = (JLabel) FinancialAreaPanelsTest.field(frame[0], "status");
			// Polls up to 40 times at 250 ms, about ten seconds, for the status to start with
			// Angemeldet; if it never does, the loop ends and the test goes on.
			for (int tries = 0; tries < 40 && !status.getText().startsWith("Angemeldet"); tries++) {
				Thread.sleep(250);
			}
			// The Konzernabschlüsse node is found from the tree model's root, and its path to the
			// root becomes the TreePath.
			TreePath konzern = new TreePath(GeneralLedgerSectionTest.find((TreeDataNode) tree.getModel().getRoot(), "Konzernabschlüsse").getPathToRoot());
			// Selecting the node makes the status show the refusal; the next assertion counts it
			// as two lines when the label is more than 1.5 times as tall as a fresh one-line
			// JLabel.
			SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(konzern));
			// "... zum:" and "- Anzeigen von Konzernen." on two lines, as the log has them
			assertTrue(status.getPreferredSize().height > 1.5 * new JLabel("Konzernabschlüsse").getPreferredSize().height, status.getText());
		}
	}

	/**
	 * Builds the key for one accounting area's inner tree on the actual time level, as the third
	 * test requests it for each of its two areas.
	 */
	private static DimensionsDataModelGeneratorParameter key(long treeOID, long area) {
		DimensionsDataModelGeneratorParameter key = new DimensionsDataModelGeneratorParameter(MultidimensionalTreeDMG.class, treeOID);
		key.setDimensionElement(TreeDimension.TIME_LEVEL, SummaKeys.Constants.TimeLevelStatus.ACTUAL_TIME_LEVEL_OID);
		key.setDimensionElement(TreeDimension.ACCOUNTING_AREA, area);
		return key;
	}

	/**
	 * Returns the first child of the inner tree's root; in
	 * aSingleFinancialStatementSavesItsNameAndPeriod that is the one statement created there.
	 */
	private static TreeDataNode statement(long inner) {
		return WorkspaceTreeNodeKindsTest.tree(inner).getRoot().getChildren().get(0);
	}

	/**
	 * Depth-first search in pre-order. A node matches when it is a WorkspaceElementTreeDataNode
	 * with exactly this name and a MultidimensionalTreeSectionClass; a node whose name matches but
	 * whose section class differs is passed over and its children are searched. The first match
	 * wins, and the result is null when there is none.
	 */
	static MultidimensionalTreeSectionClass find(TreeDataNode node, String name) {
		if (node instanceof WorkspaceElementTreeDataNode && name.equals(node.getName().toString())
				&& ((WorkspaceElementTreeDataNode) node).getSectionClass() instanceof MultidimensionalTreeSectionClass) {
			return (MultidimensionalTreeSectionClass) ((WorkspaceElementTreeDataNode) node).getSectionClass();
		}
		for (TreeDataNode child : node.getChildren()) {
			MultidimensionalTreeSectionClass found = find(child, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
