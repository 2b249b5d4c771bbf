package com.calnolio.summa.client.sections.importconfiguration.accountframework;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.field.LNFormattedTextField;
import com.calnolio.lisa.widgets.treetable.TreeDataItem;
import com.calnolio.summa.shared.container.accountframework.NumberRangeContainer;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

class NumberRangeStartTest {

	/** A "von" typed into a range that has none yet is the start kept, not a value with two decimals out of bounds. */
	@Test
	void aStartTypedIntoAnEmptyRangeIsKept() {
		NumberRangeContainer assigned = new NumberRangeContainer((NameData) Name.safeValueOf("Erloese"), -1, true);
		NumberRangeContainer first = new NumberRangeContainer((NameData) Name.safeValueOf("Kasse"), -1, true);
		NumberRangeContainer second = new NumberRangeContainer((NameData) Name.safeValueOf("Bank"), -1, true);
		first.setParent(assigned);
		second.setParent(assigned);
		AccountFrameworkDPSectionModel model = new AccountFrameworkDPSectionModel();
		model.set("keyAssignedNumberRanges", assigned);
		model.set("keyNotAssignedNumberRanges", new NumberRangeContainer((NameData) Name.safeValueOf("Ausnahmen"), -1, false));
		model.set("keyFirstRangeIndex", new FormattedNumber(0L, 0, true));
		model.set("keyLastRangeIndex", new FormattedNumber(9999L, 0, true));
		NumberRangeTreeModel tree = new NumberRangeTreeModel();
		tree.init(model, null);

		for (Object[] typed : new Object[][] { { first, "0" }, { second, "1000" } }) {
			LNFormattedTextField editor = (LNFormattedTextField) tree.getCellFormat(typed[0], 1, false).getCellEditor();
			editor.getEditorComponent(tree.getDataItem(typed[0], 1));
			editor.setText((String) typed[1]);
			tree.setDataItems(new TreeDataItem[] { new TreeDataItem(typed[0], 1, editor.getCellEditorValue()) });
		}
		assertEquals(0, first.getFirstRangeIndex());
		assertEquals(1000, second.getFirstRangeIndex());
	}
}
