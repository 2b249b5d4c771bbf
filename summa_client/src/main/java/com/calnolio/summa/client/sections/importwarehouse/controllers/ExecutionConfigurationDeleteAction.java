/*
 * Builds the delete action for execution configurations in the import warehouse tree. It takes the
 * selected objects from the tree selection, and getAppList turns them into the programs stored
 * under each selected execution configuration. The program list is read from
 * FinancialWarehouseServlet, one request per configuration, and is handed back to the inherited
 * delete logic in IDEProgramDeleteAction.
 */
package com.calnolio.summa.client.sections.importwarehouse.controllers;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.IDEProgramDeleteAction;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialWarehouseServlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class ExecutionConfigurationDeleteAction extends IDEProgramDeleteAction {

	ExecutionConfigurationDeleteAction(LNTreeTableContext treeTableContext,
			TreeDataNodeSelection treeSelection) {
		// The selected objects are wrapped as a fixed-size list; only the tree context's UI
		// context is kept from the tree table.
		super(treeTableContext.getUIContext(), Arrays.asList(treeSelection.getSelectedObjects()));
	}

	@Override
	protected List<IdentifiableView> getAppList(@NotNull List<? extends IdentifiableView> selected)
			throws ServerAccessException {
		// Nulls and any element that is not an execution configuration are skipped without notice,
		// so a selection with none of them yields an empty list.
		List<IdentifiableView> result = new ArrayList<>();
		for (IdentifiableView view : selected) {
			if (isExecutionConfiguration(view)) {
				try {
					// get programs of the execution configuration
					result.addAll(((FinancialWarehouseServlet) ServletAccess
							.get(FinancialWarehouseServlet.class))
							.readProgramsAsIdentifiableViewList(view.getObjectID()));
				} catch (ServerAccessException e) {
					// The error is shown to the user and then rethrown, so the caller still
					// aborts. Programs already collected for earlier configurations are dropped
					// with the list.
					ServerAccessUIUtil.showErrorMessage(this.getUIContext(), e);
					throw e;
				}
			}
		}
		return result;
	}

	private boolean isExecutionConfiguration(IdentifiableView view) {
		return view != null
				&& view.getDelegateClass().equals(
						"com.calnolio.summa.database.model.importwarehouse.ExecutionConfiguration");
	}
}
