/*
 * Creates the adam models and two RFC nodes in a workspace tree, then opens the revision of
 * Passwortregeln and starts editing the empty row of its normative references list. It drives the
 * search dialog that this opens to find and pick Kassenzugriff, then commits. The panel data read
 * from PanelDataServlet must hold the Kassenzugriff node's object ID as its first entry.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.adam.shared.communication.servlet.imdb.RevisionBasedNodeServlet;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;

/**
 * An RFC revision's Normative Referenzen behind the ADAM licence check (the adam models and nodes made as in
 * AdamPartsBehindCrmTest), with the search dialog shown, so apart from that class, which runs headless.
 */
class RfcNormativeReferenceTest {

	/** Read before the TestSession switches the JVM to headless (AWT keeps the first answer). */
	private static final boolean HEADLESS = GraphicsEnvironment.isHeadless();

	/** The empty row › Suchen finds another RFC by its name, OK adds it, Speichern keeps it. */
	@Test
	void anRfcsNormativeReferenceIsFoundByItsNameAndKept(@TempDir Path data) throws Exception {
		// On a headless JVM the test is skipped, not failed, since a real dialog window has to
		// appear.
		assumeFalse(HEADLESS);
		try (TestSession session = TestSession.start(data)) {
			TestServer.createAdamModels("tester");
			long tree = WorkspaceTreeNodeKindsTest.createTree("Entwicklung");
			long root = WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getObjectID();
			long category = AdamPartsBehindCrmTest.rfcCategoryAndLanguage(SimpleCategories.RFC_CATEGORY);
			ServletAccess.get(RevisionBasedNodeServlet.class).createRFCNode(root, category, AdamPartsBehindCrmTest.rfcCategoryAndLanguage(null), "Kassenzugriff");
			ServletAccess.get(RevisionBasedNodeServlet.class).createRFCNode(root, category, AdamPartsBehindCrmTest.rfcCategoryAndLanguage(null), "Passwortregeln");
			// The revision is the first child of the RFC node; its ID is kept to read the saved
			// panel data at the end.
			long revisionID = TestServer.find(WorkspaceTreeNodeKindsTest.tree(tree), "Passwortregeln").getChildren().get(0).getObjectID();
			DetailPanel revision = WorkspaceTreeNodeKindsTest.open(tree, TestServer.find(WorkspaceTreeNodeKindsTest.tree(tree), "Passwortregeln").getChildren().get(0));
			// Edit mode is entered on the event thread; if it is refused, the failed assertion
			// reaches the test through invokeAndWait.
			SwingUtilities.invokeAndWait(() -> assertTrue(revision.getPanelStateController().enterEditMode()));
			ListEditor references = (ListEditor) AdamPartsBehindCrmTest.field(revision, "normativeReferencesEditor");
			JTable table = JournalEntryPanelsTest.components(references, JTable.class).get(0);
			// invokeLater lets the test thread carry on and look for the dialog this edit opens;
			// invokeAndWait would not return while a modal dialog is open.
			SwingUtilities.invokeLater(() -> table.editCellAt(references.getEmptyRowIndex(), 0));
			Window dialog = null;
			// The test makes up to 100 checks 50 ms apart, about five seconds, for a showing
			// JDialog, and the last one met in getWindows wins. If none shows, dialog stays null
			// and the cast below throws.
			for (int i = 0; i < 100 && dialog == null; i++) {
				Thread.sleep(50);
				for (Window window : Window.getWindows()) {
					dialog = window.isShowing() && window instanceof JDialog ? window : dialog;
				}
			}
			Container search = ((JDialog) dialog).getContentPane();
			SwingUtilities.invokeAndWait(() -> {
				// Setting the text and then firing the field's action event runs the search; the
				// first list's selected entry must name the found RFC before OK takes it.
				JournalEntryPanelsTest.components(search, JTextField.class).get(0).setText("Kassenzugriff");
				JournalEntryPanelsTest.components(search, JTextField.class).get(0).postActionEvent();
				assertTrue(String.valueOf(JournalEntryPanelsTest.components(search, JList.class).get(0).getSelectedValue()).contains("ln:rfc/1 - Kassenzugriff"));
				JournalEntryPanelsTest.components(search, JButton.class).stream().filter(button -> "OK".equals(button.getText())).findFirst().orElseThrow().doClick();
			});
			// The empty task lets events that OK queued run before the commit, so the editor holds
			// the chosen RFC.
			SwingUtilities.invokeAndWait(() -> { });
			assertTrue(FinancialAreaPanelsTest.commit(revision));
			List<?> saved = (List<?>) ServletAccess.get(PanelDataServlet.class).readPanelData(revisionID).get("rfcNormativeReferences");
			// The saved reference is compared by object ID with the Kassenzugriff node, found in
			// the tree again.
			assertEquals(TestServer.find(WorkspaceTreeNodeKindsTest.tree(tree), "Kassenzugriff").getObjectID(), ((IdentifiableView) saved.get(0)).getObjectID());
		}
	}
}
