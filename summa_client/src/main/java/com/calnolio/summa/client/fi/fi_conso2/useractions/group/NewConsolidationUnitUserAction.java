/*
 * Creates a consolidation unit below the parent node, where the names are a list of tree nodes
 * rather than strings. doExecute may show a dialog that also receives the parent, stores its
 * result under the base class's name key, and then runs the GroupServlet call built from it. Two
 * server error codes lead to more user interaction. A name clash asks whether to keep the name,
 * and a dimension element already in use shows the server's message and, if a dialog was shown,
 * reopens it. Every other error is shown through ServerAccessUIUtil.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.group;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.group.NewConsolidationUnitDialogCreator;
import com.calnolio.summa.client.fi.fi_conso2.useractions.base.NewAbstractConsolidatableElementUserAction;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.exception.LNException;
import ln.base_util.Util;
import ln.ui_x.dialog.result.GenericResult;

public class NewConsolidationUnitUserAction extends NewAbstractConsolidatableElementUserAction {

	public NewConsolidationUnitUserAction(UIContext uiContext, TreeDataNode srcNode) {
		super(uiContext, ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT.getLabelName(),
				ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT.getLabelSymbol(), srcNode,
				ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT.getLabelName());
	}

	@Override
	protected final ServerAccessRunnable getServletRunnable(boolean allowDuplicate) throws ServerAccessException {
		final Map<String, Object> newElementMap = new HashMap<String, Object>();
		// The list of tree nodes is sent as is under "name", so the server receives whatever the
		// dialog returned.
		newElementMap.put("name", getNameValues());
		return () -> ServletAccess.get(GroupServlet.class).createConsolidationUnit(getParent().getObjectID(), newElementMap, allowDuplicate);
	}

	/**
	 * Unless showDialog is false, asks for the names, then creates the unit. A name clash, or a
	 * dimension element already in use while the dialog is shown, leads to a retry.
	 */
	@Override
	protected void doExecute(boolean showDialog, boolean allowDuplicate) {
		if (showDialog) {
			// The dialog needs the parent as a ConsolidatableElementTreeDataNode; any other parent
			// type fails here with ClassCastException before the dialog opens.
			final GenericResult result = NewConsolidationUnitDialogCreator.showDialog(getUIContext(), getNameValues(), (ConsolidatableElementTreeDataNode) getParent());
			if(result.wasDialogCanceled()) {
				return;
			}
			setDialogKeyAndValue(getConsolidatableNameKey(), result.getResult());
		}

		assert getDialogValueFor(getConsolidatableNameKey()) != null;

		try {
			getServletRunnable(allowDuplicate).run();
		} catch (final ServerAccessException ex) {
			if (Util.equals(ex.getErrorCode(), "NameAlreadyInUse")) {
				final boolean newAllowDuplicate = LNOptionPane.showYesNoDialog(
						getUIContext().getUiContainer(),
						getName(),
						LNException.getMessageDataFrom(ex));
				// The same rule applies as in the other actions: Yes resends via doExecute(false,
				// true), and No reopens the dialog only when one was shown.
				if (newAllowDuplicate || showDialog) {
					doExecute(!newAllowDuplicate && showDialog, newAllowDuplicate);
				}
			} else if (Util.equals(ex.getErrorCode(), "ConsolidationDimensionElementInUse")) {

				// The server's message is shown, then, when the dialog was shown, the step
				// repeats with the same flags, reopening the dialog.
				LNOptionPane.showErrorMessage(
						getUIContext().getXWindow(),
						getName(),
						LNException.getMessageDataFrom(ex));
				if (showDialog) {
					// The stored names are unchanged, so the reopened dialog shows the selection
					// that was rejected.
					doExecute(showDialog, allowDuplicate);
				}
			} else {
				ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
			}
		}
	}

	/**
	 * This is an unchecked cast of the stored dialog value; the elements are checked only when
	 * used.
	 */
	private List<ConsolidatableElementTreeDataNode> getNameValues() {
		return (List<ConsolidatableElementTreeDataNode>) getDialogValueFor(getConsolidatableNameKey());
	}
}
