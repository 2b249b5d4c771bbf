/*
 * Formats journal tree-table cells by asking the tree view model for each cell, ignoring
 * selection.
 */
package com.calnolio.summa.client.sections.journal;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;

public class JournalFormatModel extends NodeFormatModel {

	private JournalTreeViewModel treeViewModel;

	public JournalFormatModel(JournalTreeViewModel treeViewModel) {
		super();
		this.treeViewModel = treeViewModel;

		clear();
		// Weights 350, 120 and 350 let columns 0 and 2 share space equally, each nearly three
		// times column 1.
		setColumnAdjustingWeight(0, 350.0);
		setColumnAdjustingWeight(1, 120.0);
		setColumnAdjustingWeight(2, 350.0);
	}

	@Override
	public LNCellFormat getCellFormat(Object node, int column, boolean isSelected) {
		return treeViewModel.getCellFormat(node, column);
	}
}
