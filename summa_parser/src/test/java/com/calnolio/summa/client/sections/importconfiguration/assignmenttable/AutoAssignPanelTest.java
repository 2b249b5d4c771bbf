/*
 * In the first test, an AssignmentPanel for number keys gets a callback whose map sends "1200" to
 * a bank account node. The test checks that applying assigns the single source account to it. In
 * the second test, a calculated position is created on the server under the Hauptbuch root of the
 * statistics data model for 1700. Next, a Kontenrahmen is created and its range 400 is bound to
 * that position. The test then builds a local tree with account 400 below the position and a
 * separate 0400 account at the root. Last, it checks that FrameworkAssignmentPanel picks the
 * account below the position and reports the Kontenrahmen through assignmentComplete.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountFrameworkServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.CalculatedPositionPanelServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;
import com.calnolio.summa.shared.container.accountframework.NumberRangeContainer;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.AssignmentKey;
import com.calnolio.summa.shared.container.AssignmentTableContainer.Assignment;

import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.expression.formula.builder.DefaultFormulaBuilder;

/**
 * Automatisch zuordnen of the Konten tab by account number, headless: the panel the mode dialog hands on lists the
 * source's account beside the ledger's account of its number in its table (whose mnemonic cells are centred by their own
 * alignment code), and OK assigns it.
 */
class AutoAssignPanelTest {

	@Test
	void aSourceAccountIsListedAndAssignedToTheLedgersAccountOfItsNumber() {
		// The property takes effect only if no AWT code has read the headless setting yet.
		System.setProperty("java.awt.headless", "true");
		// The ledger account has object ID 1200, which the assertion below expects as the
		// assignment.
		TreeDataNode bank = new TreeDataNode(1200L, Name.valueOf("1200 Bank"), "Account", null);
		// The source key "01200 Bankkonto" has a leading zero and trailing text, yet must reach
		// the map entry "1200".
		Assignment source = new Assignment(new AssignmentKey("01200 Bankkonto"));
		AssignmentPanel panel = new AssignmentPanel(AssignmentModeDialog.KEY_TYPE_NUMBER, false);
		// The callback returns every target unchanged from validation and offers one key, "1200".
		// doInit must return true before applying.
		assertTrue(panel.doInit(null, new AutoAssignDialog.AutoAssignCallback() {
			@Override
			public void assignmentComplete(String key, IdentifiableView targetNode) {
			}

			@Override
			public void addUndoAction(AssignmentUndo undoAction) {
			}

			@Override
			public IdentifiableView validateTargetNode(IdentifiableView targetNode, boolean interactive) {
				return targetNode;
			}

			@Override
			public Map<String, IdentifiableView> buildKeyToTargetNodeMap(byte keyType) {
				return Map.of("1200", bank);
			}

			@Override
			public AutoAssignmentMessage getAutoAssignType() {
				return AutoAssignmentMessage.ACCOUNTS;
			}
		}, List.of(source)));

		// applyAssignments writes the chosen target into the source assignment.
		panel.applyAssignments();
		assertEquals(1200L, source.getAssignmentOID());
	}

	/**
	 * Zuordnung gemäß Kontenrahmen, logged in at a server on a free port: the Kontenrahmen's range 400 holds a position
	 * of the Hauptbuch, so OK assigns a source account numbered 0400 to the account 400 below that position (the Konten
	 * tab takes accounts, no positions), not to another account 400 outside it, and hands the Kontenrahmen to the table's
	 * section (its key "keyAccountFramework", which Speichern sends with the table).
	 */
	@Test
	void anAssignmentByAKontenrahmenMakesItTheTablesKontenrahmen(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// The statistics data model for 1700 holds the Hauptbuch tree in which the position is
			// created.
			TreeDataModel ledger = DataModelAccess.get(StatisticsDataModelGenerator.class,
					new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, 1700L));
			// The position is a calculated one with the constant formula 2 and the name Erlöse,
			// created directly under the ledger root.
			IdentifiableView made = ServletAccess.get(CalculatedPositionPanelServlet.class).createCalculatedPosition(ledger.getRoot().getObjectID(),
					new FormulaCalculationDelegateContainer(-1, (byte) 1, new DefaultFormulaBuilder().createDoubleConstant(2)),
					ParentPositionChangeProperties.getDefault(), (NameData) Name.valueOf("Erlöse"), false, 10, Symbol.BULLET_BLUE_16, Map.of(), null);
			// The position's node is found again in the ledger by its object ID to get its
			// PositionTreeDataNode.
			PositionTreeDataNode position = TestServer.find(ledger, "", PositionTreeDataNode.class, made.getObjectID());
			// The Kontenrahmen is created for 1700 on the event thread, and invokeAndWait waits
			// until that is done.
			SwingUtilities.invokeAndWait(() -> ServletAccess.get(AccountFrameworkServlet.class).createAccountFramework(1700L, -2506L,
					Name.valueOf("Kontenrahmen")));
			// The first framework in the list for 1700 is taken as the one just created.
			IdentifiableView framework = ServletAccess.get(AccountFrameworkServlet.class).readAccountFrameworkList(1700L).get(0);
			// The panel data map is read, given a new assigned range starting at 400 that is bound
			// to the position, and written back whole.
			Map<String, Object> ranges = ServletAccess.get(PanelDataServlet.class).readPanelData(framework.getObjectID());
			NumberRangeContainer range = new NumberRangeContainer((NameData) Name.valueOf("Erlöse"), 400, true);
			// The new range hangs under the map's "keyAssignedNumberRanges" container, so it is
			// part of what updateByPanelData writes.
			range.setParent((NumberRangeContainer) ranges.get("keyAssignedNumberRanges"));
			range.setAssignedPosition(position);
			SwingUtilities.invokeAndWait(() -> ServletAccess.get(PanelDataServlet.class).updateByPanelData(framework.getObjectID(), ranges));

			// the Konten tab's tree: the position with its account 400, beside it another account numbered 400
			TreeDataNode root = new TreeDataNode(1700L, Name.valueOf("Hauptbuch"), "Position", null);
			// A clone of the position is hung under a local root, so the local tree does not
			// change the node found in the ledger.
			TreeDataNode below = (TreeDataNode) position.clone();
			root.addChild(below);
			below.addChild(new TreeDataNode(4711L, Name.valueOf("400 Umsatz"), "Account", null));
			// Account 4712 "0400 Umsatzerlöse" sits outside the position. It is also what the
			// callback's number map offers for "400".
			TreeDataNode outside = new TreeDataNode(4712L, Name.valueOf("0400 Umsatzerlöse"), "Account", null);
			root.addChild(outside);
			// The source key "0400 Erlöse Harz" is numbered 0400, which should match range 400.
			Assignment source = new Assignment(new AssignmentKey("0400 Erlöse Harz"));
			List<Object> handedOn = new ArrayList<>();
			FrameworkAssignmentPanel panel = new FrameworkAssignmentPanel(framework, false);
			assertTrue(panel.doInit(null, new AutoAssignDialog.AutoAssignCallback() {
				@Override
				public void assignmentComplete(String key, IdentifiableView targetNode) {
					handedOn.add(key);
					handedOn.add(targetNode);
				}

				@Override
				public void addUndoAction(AssignmentUndo undoAction) {
				}

				@Override
				public IdentifiableView validateTargetNode(IdentifiableView targetNode, boolean interactive) {
					// Rejecting positions forces the panel to choose an account below the position
					// rather than the position itself.
					return targetNode instanceof PositionTreeDataNode ? null : targetNode;
				}

				@Override
				public Map<String, IdentifiableView> buildKeyToTargetNodeMap(byte keyType) {
					// The map sends "400" to the account outside the position, so the expected
					// 4711 can only come from the Kontenrahmen.
					return Map.of("400", outside);
				}

				@Override
				public AutoAssignmentMessage getAutoAssignType() {
					return AutoAssignmentMessage.ACCOUNTS;
				}
			}, List.of(source)));
			panel.applyAssignments();
			// 4711 is the account below the position. 4712 would mean the number map won over the
			// Kontenrahmen.
			assertEquals(4711L, source.getAssignmentOID());
			// The list must hold exactly one call to assignmentComplete, with the key
			// "keyAccountFramework" and the framework as its value.
			assertEquals(List.of("keyAccountFramework", framework), handedOn);
		}
	}
}
