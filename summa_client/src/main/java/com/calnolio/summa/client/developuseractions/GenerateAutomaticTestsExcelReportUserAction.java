/*
 * Lets the user pick a target directory, then asks the server to generate the reports and
 * downloads each returned file name into that directory as an .xlsx file. Nothing reaches the
 * server if the directory dialog is cancelled. Server-access failures and I/O failures are each
 * reported in their own dialog.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;

import ln.base_data.exception.LNException;
import ln.base_data.text.Text;

public class GenerateAutomaticTestsExcelReportUserAction extends ClientUserAction
{
	public GenerateAutomaticTestsExcelReportUserAction(UIContext uiContext)
	{
		super(uiContext, Text.valueOf("Generate excel report for automatic tests excel report node"));
	}

	@Override
	protected void doExecute(ActionEvent actionEvent)
	{
		// The cancellation check comes first, so a cancelled selection ends the action with no
		// server call.
		final ReportDirectoryDialog.ReportDirectorySelection selection = ReportDirectoryDialog.showDialog(getUIContext());
		if (!selection.isCanceled())
		{
			try
			{
				// The call is only wrapped in a lambda here; the helper on the next statement
				// decides when it runs and returns its list of file names.
				ServerAccessCall<List<String>> accessCall = //
				() -> ServletAccess.get(DevelopActionsServlet.class).readFinancialPositionAndGenerateExcelReports();

				List<String> fileNames = ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(), //
						Text.valueOf("Generating Excel Report for Automatic Tests..."), accessCall);

				// Files are downloaded one after another, in the order the server returned the
				// names. Because the loop sits inside the try, an IOException on one file leaves
				// the later files undownloaded. An empty list downloads nothing and shows no
				// message.
				for (String fileName : fileNames)
				{
					File file = new File(buildExcelPath(selection.getDirectory(), fileName));
					// Each name serves twice: as the server-side file identifier, and through
					// buildExcelPath as the local file's base name.
					getSarahAccessBridge().getFileDownloadService().downloadFromServerSynchronously(getUIContext(), fileName, file, false);
				}
			} catch (ServerAccessException e)
			{
				ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
			}
			catch (IOException e)
			{
				// The dialog title is this action's name, and the message is taken from the
				// IOException itself.
				LNExceptionDialogCreator.newDialog(getUIContext())//
						.withTitle(getName())//
						.withMessage(LNException.getMessageDataFrom(e))//
						.withThrowable(e)//
						.show();
			}
		}
	}

	/**
	 * Joins with the platform separator: on Windows, directory C:\out and name Summary give C:\out\Summary.xlsx.
	 */
	private String buildExcelPath(File directory, String filename)
	{
		StringBuilder result = new StringBuilder(directory.getAbsolutePath());
		result.append(File.separator);
		result.append(filename);
		result.append(".xlsx");
		return result.toString();
	}

	@SuppressWarnings("Duplicates")
	private static SarahAccessBridge getSarahAccessBridge()
	{
		// The singleton lookup runs inside AccessController.doPrivileged, so it is checked against
		// this class's own permissions rather than those of every caller on the stack.
		return AccessController.doPrivileged(new PrivilegedAction<SarahAccessBridge>()
		{
			@Override
			public SarahAccessBridge run()
			{
				return SarahAccessBridge.getInstance();
			}
		});
	}
}
