/*
 * Action that loads the operation protocol table from the server behind a please-wait dialog and
 * shows it in a non-modal report dialog without a cancel button. A failure while loading is shown
 * in an exception dialog titled with the action's name.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.servlet.imdb.OperationProtocolServlet;

import java.awt.event.ActionEvent;
import java.util.concurrent.ExecutionException;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;

public class ShowOperationProtocolAction extends ClientUserAction
{
	protected ShowOperationProtocolAction(UIContext context)
	{
		super(context, UIText.DE("Betriebsprotokoll anzeigen"));
	}
	
	@Override
	protected void doExecute(ActionEvent e)
	{
		try
		{
			// showIfNecessary runs the server read; a failure there surfaces as the
			// ExecutionException caught below, so the report dialog is then not opened.
			SimpleTableReport simpleTableReport = PleaseWaitFactory.showIfNecessary(getUIContext(), getName(), () ->
			{
				return ServletAccess.get(OperationProtocolServlet.class).readOperationProtocol();
			});
			assert simpleTableReport != null;
			// The action's name doubles as the dialog title, with UIText.NIL as the second text.
			SimpleTableReportDialogCreator.create(getUIContext().getXWindow(), getUIContext(), getName(), UIText.NIL, simpleTableReport)
					.notModal().withHiddenCancelButton().show();
		}
		catch (ExecutionException e1)
		{
			LNExceptionDialogCreator.newDialog(getUIContext())
					.withTitle(getName())
					.withMessage(LNException.getMessageDataFrom(e1))
					.withThrowable(e1)
					.show();
		}
	}
}
