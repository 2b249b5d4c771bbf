/*
 * Lets a user reopen closed data imports in three steps: an OK/Cancel warning, a selection dialog
 * that returns the chosen import IDs, and a server call that records those IDs as marked for
 * reopening. Server access failures are shown to the user in an exception dialog and are not
 * rethrown.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.event.ActionEvent;
import java.util.List;

import ln.base_data.exception.LNException;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.ui_x.dialog.result.ResultMap;
import ln.ui_x.optionpane.Answer;

public class ReopenClosedSuSaImportUserAction extends ClientUserAction {

	public ReopenClosedSuSaImportUserAction(UIContext cause) {
		super(cause, Text.valueOf("Abgeschlossene Datenimporte öffnen"));
	}

	@Override
	protected void doExecute(ActionEvent event) {
		Text dialogTitle = Text.valueOf("Abgeschlossene Datenimporte öffnen");
		TextBlock warning = TextBlock.valueOf("Abgeschlossene Datenimporte dürfen nur nach Absprache mit dem Kunden geöffnet werden.\nMöchten Sie fortfahren?\n");
		Answer userChoice = LNOptionPane.showOKCancelDialog(getUIContext().getUiContainer().getXWindow(),
				dialogTitle, warning);
		// Any answer other than CANCEL counts as consent to continue.
		if (userChoice != Answer.CANCEL) {
			ResultMap result = SuSaImportReopenDialog.showDialog(getUIContext(),
					Text.valueOf("Datenimporte öffnen"));

			if (!result.wasDialogCanceled()) {
				@SuppressWarnings("unchecked")
				List<Long> closedSuSaImportIds = (List<Long>) result.get("selectedClosedSuSaImportsForOID");
				markSuSaImportsForReopen(closedSuSaImportIds);
			}
		}

	}

	private void markSuSaImportsForReopen(List<Long> susaImports) {
		DevelopActionsServlet servlet;
		try {
			servlet = (DevelopActionsServlet)ServletAccess.get(DevelopActionsServlet.class);
			servlet.createListOfSuSaImportsMarkedToBeReopened(susaImports);
		} catch (ServerAccessException e) {
			LNExceptionDialogCreator.newDialog(getUIContext())
			.withTitle(getName())
			.withMessage(LNException.getMessageDataFrom(e))
			.withThrowable(e)
			.show();
		}
	}

}
