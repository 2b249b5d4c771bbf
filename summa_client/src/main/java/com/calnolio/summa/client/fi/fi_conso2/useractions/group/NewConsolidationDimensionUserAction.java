/*
 * Creates a consolidation dimension below the parent node from a list of names. doExecute can show
 * a dialog pre-filled with the names held under the base class's name key. It stores the dialog
 * result under that key and sends it to the server as "name". A name clash turns the server's own
 * message into a yes/no question, and the answer drives a recursive retry.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.group;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.group.NewConsolidationDimensionDialogCreator;
import com.calnolio.summa.client.fi.fi_conso2.useractions.base.NewAbstractConsolidatableElementUserAction;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.exception.LNException;
import ln.base_util.Util;
import ln.ui_x.dialog.result.GenericResult;

public final class NewConsolidationDimensionUserAction extends
        NewAbstractConsolidatableElementUserAction {

    public NewConsolidationDimensionUserAction(UIContext uiContext, TreeDataNode srcNode) {
        super(uiContext, ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION.getLabelName(),
        		ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION.getLabelSymbol(), srcNode,
        		ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION.getLabelName());
    }

	@Override
	protected final ServerAccessRunnable getServletRunnable(boolean allowDuplicate) throws ServerAccessException {
		final Map<String, Object> newElementMap = new HashMap<String, Object>();
		// The name list is read when this method is called, which is after doExecute has stored
		// the dialog result.
		newElementMap.put("name", getNameValues());
		return () -> ServletAccess.get(GroupServlet.class).createConsolidationDimension(getParent().getObjectID(), newElementMap, allowDuplicate);
	}

	@Override
	protected void doExecute(boolean showDialog, boolean allowDuplicate) {
		if(showDialog) {
			GenericResult result = NewConsolidationDimensionDialogCreator.showDialog(getUIContext(), getNameValues());
			if(result.wasDialogCanceled()) {
				return;
			}
			// Whatever the dialog returns is stored as is; getNameValues later treats it as a List
			// of String.
			setDialogKeyAndValue(getConsolidatableNameKey(), result.getResult());
		}

		assert getDialogValueFor(getConsolidatableNameKey()) != null;

		try {
			getServletRunnable(allowDuplicate).run();
		} catch(final ServerAccessException ex) {
			if(Util.equals(ex.getErrorCode(), "NameAlreadyInUse")) {
				final boolean newAllowDuplicate = LNOptionPane.showYesNoDialog(
						getUIContext().getUiContainer(),
						getName(),
						LNException.getMessageDataFrom(ex));
				// Yes resends without a dialog and allows duplicates. No reopens the dialog only
				// if one was shown; otherwise the action ends.
				if(newAllowDuplicate || showDialog) {
					doExecute(!newAllowDuplicate && showDialog, newAllowDuplicate);
				}
			} else {
				ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
			}
		}
	}

	/**
	 * This is an unchecked cast: a value that is not a List fails here with ClassCastException,
	 * but wrong element types only fail where an element is used.
	 */
	private List<String> getNameValues() {
		return (List<String>) getDialogValueFor(getConsolidatableNameKey());
	}
}
