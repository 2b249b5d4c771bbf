/*
 * Creates a consolidation dimension element below the parent node. doExecute can show a dialog and
 * writes the chosen names and the partner checkbox into dialog values kept by the base class. It
 * then runs the servlet call that getServletRunnable builds from those values. If the server
 * reports a name clash, the user is asked whether to keep the name, and doExecute calls itself
 * with flags taken from the answer; any other server error is shown as a message.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.group;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.group.NewConsolidationDimensionElementDialogCreator;
import com.calnolio.summa.client.fi.fi_conso2.useractions.base.NewAbstractConsolidatableElementUserAction;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

/**
 * UserAction to create a DK-Element.
 */
public final class NewConsolidationDimensionElementUserAction extends
        NewAbstractConsolidatableElementUserAction {

    public NewConsolidationDimensionElementUserAction(UIContext uiContext, TreeDataNode srcNode) {
        super(uiContext, ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT.getLabelName(),
        		ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT.getLabelSymbol(), srcNode,
        		ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT.getLabelName());
    }

	@Override
	protected final ServerAccessRunnable getServletRunnable(boolean allowDuplicate) throws ServerAccessException {
		// The map is filled when this method runs, not when the runnable runs, so the dialog
		// values must already be set before the call, as doExecute does.
		final Map<String, Object> newElementMap = new HashMap<String, Object>();
		newElementMap.put("name", getDialogValueFor(getConsolidatableNameKey()));
		newElementMap.put("shouldAssignLegalEntityPartner", getDialogValueFor("shouldAssignLegalEntityPartner"));
		return () -> ServletAccess.get(GroupServlet.class).createConsolidationDimensionElement(getParent().getObjectID(), newElementMap, allowDuplicate);
	}

	@Override
	protected void doExecute(boolean showDialog, boolean allowDuplicate) {
		if(showDialog) {
			// The current names pre-fill the dialog. On a retry after the user declined a
			// duplicate, these are the names that clashed.
			final List names = (List) getDialogValueFor(getConsolidatableNameKey());

			final ResultMap result = NewConsolidationDimensionElementDialogCreator.showDialog(getUIContext(), names);
			if(result.wasDialogCanceled()) {
				return;
			}
			setDialogKeyAndValue(getConsolidatableNameKey(), result.get(NewConsolidationDimensionElementDialogCreator.Key.IDENTIFIABLE_VIEWS));
			setDialogKeyAndValue("shouldAssignLegalEntityPartner", result.get(NewConsolidationDimensionElementDialogCreator.Key.PARTNER_CHECKBOX_SELECTED));
		}

		// With assertions enabled, this checks that names exist, whether they came from the dialog
		// or were set before a call with showDialog false.
		assert getDialogValueFor(getConsolidatableNameKey()) != null;

		try {
			getServletRunnable(allowDuplicate).run();
		} catch(final ServerAccessException ex) {
			if(Util.equals(ex.getErrorCode(), "NameAlreadyInUse")) {
				// Unlike the other actions here, the question is a fixed text rather than the
				// server's message.
				final boolean newAllowDuplicate = LNOptionPane.showYesNoDialog(
						getUIContext().getUiContainer(),
						getName(),
						UIText.DE("Es existieren bereits Elemente mit diesem Namen. Möchten Sie diesen Namen trotzdem verwenden?"));
				// Yes gives doExecute(false, true), which resends the same values with duplicates
				// allowed. No after a dialog gives doExecute(true, false), which reopens the
				// dialog with the clashing names. No without a dialog ends the action.
				if(newAllowDuplicate || showDialog) {
					doExecute(!newAllowDuplicate && showDialog, newAllowDuplicate);
				}
			} else {
				// Every error code other than NameAlreadyInUse ends here, without a retry.
				ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
			}
		}
	}

}
