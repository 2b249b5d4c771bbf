package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.shared.AssignmentKey;
import com.calnolio.summa.shared.container.AssignmentTableContainer.Assignment;

import ln.base_data.text.Name;

/**
 * Automatisch zuordnen of the Konten tab by account number, headless: the panel the mode dialog hands on lists the
 * source's account beside the ledger's account of its number in its table (whose mnemonic cells are centred by their own
 * alignment code), and OK assigns it.
 */
class AutoAssignPanelTest {

	@Test
	void aSourceAccountIsListedAndAssignedToTheLedgersAccountOfItsNumber() {
		System.setProperty("java.awt.headless", "true");
		TreeDataNode bank = new TreeDataNode(1200L, Name.valueOf("1200 Bank"), "Account", null);
		Assignment source = new Assignment(new AssignmentKey("01200 Bankkonto"));
		AssignmentPanel panel = new AssignmentPanel(AssignmentModeDialog.KEY_TYPE_NUMBER, false);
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

		panel.applyAssignments();
		assertEquals(1200L, source.getAssignmentOID());
	}
}
