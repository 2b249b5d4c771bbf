/*
 * Shows the permissions of a PermissionStoreSnapshot as a fully expanded tree table with a hidden
 * root; the constructor builds the table from a tree model and a format model, then places it on
 * the form.
 */
package com.calnolio.summa.client.sections.user.permissions.eventsource;

import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.user.shared.datamodel.PermissionStoreSnapshot;

class PermissionTreePanel extends FormPanel {

	private final LNTreeTable treeTable;

	PermissionTreePanel(PermissionStoreSnapshot permissionStoreSnapshot) {
		super(true);

		setUsable(false);

		treeTable = new LNTreeTable(new PermissionTreeTableModel(permissionStoreSnapshot),
				new PermissionTreeFormatModel());

		treeTable.expandAll();
		treeTable.setRootVisible(false);

		layoutTable();
	}

	private void layoutTable() {
		getFormLayout().add(0, 0, treeTable, FormAlignment.BOTH_FILL);

		// Column 0 and row 0 hold the table, so letting them take spare space makes the table grow
		// with the panel.
		addColToFillIfSpaceAvailable(0);
		addRowToFillIfSpaceAvailable(0);

		treeTable.setAutoCalcPreferredColumnWidth(true);
	}
}
