/*
 * Each test builds number range containers, puts them with the bounds 0 and 9999 into an
 * AccountFrameworkDPSectionModel, and initialises a NumberRangeTreeModel from it. Each edit
 * follows a cell edit in column 1, the "von" column. The test takes the editor from the cell
 * format, loads it with the row's data item, types the text and writes the editor's value back
 * with setDataItems. The first test checks the kept starts. The second test checks the warning
 * symbols of a folder and a range before and after two edits.
 */
package com.calnolio.summa.client.sections.importconfiguration.accountframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.field.LNFormattedTextField;
import com.calnolio.lisa.widgets.treetable.TreeDataItem;
import com.calnolio.summa.shared.container.accountframework.NumberRangeContainer;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

class NumberRangeStartTest {

	/** A "von" typed into a range that has none yet is the start kept, not a value with two decimals out of bounds. */
	@Test
	void aStartTypedIntoAnEmptyRangeIsKept() {
		// Each range passes -1 as the second constructor argument, the range without a "von" that
		// the edits below type over.
		NumberRangeContainer assigned = new NumberRangeContainer((NameData) Name.safeValueOf("Erloese"), -1, true);
		NumberRangeContainer first = new NumberRangeContainer((NameData) Name.safeValueOf("Kasse"), -1, true);
		NumberRangeContainer second = new NumberRangeContainer((NameData) Name.safeValueOf("Bank"), -1, true);
		first.setParent(assigned);
		second.setParent(assigned);
		AccountFrameworkDPSectionModel model = new AccountFrameworkDPSectionModel();
		model.set("keyAssignedNumberRanges", assigned);
		model.set("keyNotAssignedNumberRanges", new NumberRangeContainer((NameData) Name.safeValueOf("Ausnahmen"), -1, false));
		// The bounds have no decimals, so typed whole numbers from 0 to 9999 are in range.
		model.set("keyFirstRangeIndex", new FormattedNumber(0L, 0, true));
		model.set("keyLastRangeIndex", new FormattedNumber(9999L, 0, true));
		NumberRangeTreeModel tree = new NumberRangeTreeModel();
		tree.init(model, null);

		// Each pair is a row object and the text typed into its "von" cell.
		for (Object[] typed : new Object[][] { { first, "0" }, { second, "1000" } }) {
			LNFormattedTextField editor = (LNFormattedTextField) tree.getCellFormat(typed[0], 1, false).getCellEditor();
			// Loading the editor with the row's current item comes before setText; the returned
			// component itself is not used.
			editor.getEditorComponent(tree.getDataItem(typed[0], 1));
			editor.setText((String) typed[1]);
			// Writing the editor's value back through setDataItems is the path a finished cell
			// edit takes into the model.
			tree.setDataItems(new TreeDataItem[] { new TreeDataItem(typed[0], 1, editor.getCellEditorValue()) });
		}
		// "0" must be kept as 0, the lower bound itself. "1000" must be kept as 1000, which lies
		// inside 0 to 9999.
		assertEquals(0, first.getFirstRangeIndex());
		assertEquals(1000, second.getFirstRangeIndex());
	}

	/**
	 * A folder's last range without a "von" given one, and a range's "von" changed so that another no longer shares it:
	 * the folder and the other range lose their warning symbol.
	 */
	@Test
	void rangesMadeCompleteByAnotherEditLoseTheirWarning() {
		NumberRangeContainer exceptions = new NumberRangeContainer((NameData) Name.safeValueOf("Ausnahmen"), -1, false);
		NumberRangeContainer folder = new NumberRangeContainer((NameData) Name.safeValueOf("Kasse"), -1, false);
		NumberRangeContainer first = new NumberRangeContainer((NameData) Name.safeValueOf("Kasse 1"), 0, false);
		NumberRangeContainer second = new NumberRangeContainer((NameData) Name.safeValueOf("Kasse 2"), -1, false);
		NumberRangeContainer bank = new NumberRangeContainer((NameData) Name.safeValueOf("Bank"), 500, false);
		NumberRangeContainer loan = new NumberRangeContainer((NameData) Name.safeValueOf("Darlehen"), 500, false);
		// The tree under Ausnahmen holds the folder Kasse with "Kasse 1" at 0 and "Kasse 2"
		// without a "von". It also holds Bank and Darlehen, both at 500.
		folder.setParent(exceptions);
		first.setParent(folder);
		second.setParent(folder);
		bank.setParent(exceptions);
		loan.setParent(exceptions);
		AccountFrameworkDPSectionModel model = new AccountFrameworkDPSectionModel();
		model.set("keyAssignedNumberRanges", new NumberRangeContainer((NameData) Name.safeValueOf("Erloese"), -1, true));
		model.set("keyNotAssignedNumberRanges", exceptions);
		model.set("keyFirstRangeIndex", new FormattedNumber(0L, 0, true));
		model.set("keyLastRangeIndex", new FormattedNumber(9999L, 0, true));
		NumberRangeTreeModel tree = new NumberRangeTreeModel();
		tree.init(model, null);
		// Before the edits, the folder lacks the plain folder symbol because "Kasse 2" has no
		// "von". Darlehen lacks the plain range symbol because Bank shares its 500.
		assertNotEquals(Symbol.FOLDER_16, tree.getSymbol(folder));
		assertNotEquals(Symbol.ACCOUNT_RANGE_16, tree.getSymbol(loan));

		// "Kasse 2" gets 1000, which completes the folder. Bank moves to 700, which leaves
		// Darlehen alone at 500.
		for (Object[] typed : new Object[][] { { second, "1000" }, { bank, "700" } }) {
			LNFormattedTextField editor = (LNFormattedTextField) tree.getCellFormat(typed[0], 1, false).getCellEditor();
			editor.getEditorComponent(tree.getDataItem(typed[0], 1));
			editor.setText((String) typed[1]);
			tree.setDataItems(new TreeDataItem[] { new TreeDataItem(typed[0], 1, editor.getCellEditorValue()) });
		}
		// Both symbols change without any edit to the folder or to Darlehen themselves.
		assertEquals(Symbol.FOLDER_16, tree.getSymbol(folder));
		assertEquals(Symbol.ACCOUNT_RANGE_16, tree.getSymbol(loan));
	}
}
