/*
 * Two tests each start a TestSession on a temporary data folder, change a tree through a servlet
 * call, then drain the event thread before checking what the view holds. The first builds an
 * Explorer over the time-level model, chooses the actual time level, saves it under a new name and
 * checks that the same object stays current with that name. The second shows the workspace model
 * in a JTree, selects a child of the reports folder, adds a tree to that folder and checks that
 * the expansion and the selection survive.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelPanelServlet;
import com.calnolio.summa.shared.delayedexecution.UpdateTimeLevelParameter;

import ln.base_data.text.Name;

/**
 * The user keeps his place when the server sends a change: a node saved in a section's tree stays chosen there, and
 * the window's workspace tree keeps its open folders and its selected node.
 */
class TreeUpdateKeepsPlaceTest {

	@Test
	void aSavedTimeLevelStaysChosenInItsSection(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TreeDataModel levels = DataModelAccess.get(TimeLevelDataModelGenerator.class);
			Explorer explorer = new Explorer();
			explorer.setViewModel(new ExplorerTreeViewModel(levels, null));
			explorer.sectionSelected();
			long actual = SummaKeys.Constants.TimeLevelStatus.ACTUAL_TIME_LEVEL_OID;
			// The tree path is built from the model's own node for the object id, and the explorer
			// node is set on the event thread.
			SwingUtilities.invokeAndWait(() -> explorer.setCurrentExplorerNode(explorer.getTreePath(levels.getTreeDataNodeForOID(actual)), 0));

			// saved as its detail panel saves it, with a new name
			TimeLevelPanelServlet servlet = ServletAccess.get(TimeLevelPanelServlet.class);
			// The stored month range is read back and passed on unchanged, so only the name
			// differs from what is saved.
			MonthRange range = (MonthRange) servlet.readPanelData(actual).get("monthRange");
			servlet.updateTimeLevel(new UpdateTimeLevelParameter(actual, Name.valueOf("Ist-Daten"), false, null, Map.of(),
					LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(range), false, false));
			// Returns only after events queued before it have run, so any tree update the save
			// queued is applied before the reads.
			SwingUtilities.invokeAndWait(() -> { });
			// The current node is read again because the update may replace the node object; the
			// object id and name identify it.
			TreeDataNode chosen = (TreeDataNode) explorer.getCurrentExplorerNode();
			assertEquals(actual, chosen.getObjectID());
			assertEquals("Ist-Daten", chosen.getName().toString());
		}
	}

	@Test
	void theWorkspaceTreeKeepsItsOpenFoldersAndSelection(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			JTree tree = new JTree();
			// orElseThrow fails the test if the root has no folder with this name.
			TreeDataNode reports = workspace.getRoot().getChildren().stream().filter(n -> n.getName().toString().equals("Berichten und Analysieren"))
					.findFirst().orElseThrow();
			// The path runs from the root to the folder's first child, so its parent path is the
			// folder itself.
			TreePath ledger = new TreePath(reports.getPathToRoot()).pathByAddingChild(reports.getChild(0));
			SwingUtilities.invokeAndWait(() -> {
				SummaClientFrame.showWorkspaceTree(tree, workspace);
				tree.setSelectionPath(ledger);
			});

			ServletAccess.get(TreeServlet.class).createTree(reports.getObjectID(), Name.valueOf("Prüfliste"));
			SwingUtilities.invokeAndWait(() -> { });
			// The second drain also runs events that were queued while the first batch ran.
			SwingUtilities.invokeAndWait(() -> { });
			// Two children, the selected one and the new tree, show that the tree model took the
			// change.
			assertEquals(2, tree.getModel().getChildCount(reports));
			assertTrue(tree.isExpanded(ledger.getParentPath()));
			assertEquals(ledger, tree.getSelectionPath());
		}
	}
}
