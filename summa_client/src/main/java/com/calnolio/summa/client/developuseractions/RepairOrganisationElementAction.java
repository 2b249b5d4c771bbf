/*
 * Runs an organisation element repair on the server and shows its summary table. buildRepairReport
 * runs the servlet call inside a please-wait dialog. It carries the result or the exception out of
 * the Runnable through one-element arrays and rethrows the exception. doExecute then shows either
 * a non-modal, single-selection report dialog with OID hyperlinks or an exception dialog.
 * withHiddenCancel and presentationType are fixed at construction and passed unchanged to every
 * repair call.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementRepairServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.awt.event.ActionEvent;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

class RepairOrganisationElementAction extends ClientUserAction {

	/**
	 * Forwarded to the server's repair call; no other use of it is made on the client.
	 */
	private final boolean withHiddenCancel;
	private final PresentationType presentationType;

	RepairOrganisationElementAction(UIContext context, @NotNull Data name, boolean withHiddenCancel, PresentationType presentationType) {
		super(context, name);
		this.withHiddenCancel = withHiddenCancel;
		this.presentationType = presentationType;
	}

	@Override
	protected void doExecute(ActionEvent ae) {

		try {
			SimpleTableReport repairReport = buildRepairReport();

			SimpleTableReportDialogCreator
				.create(getUIContext().getXWindow(), getUIContext(), getName(), UIText.GLOBAL("Zusammenfassung"),
					repairReport, SimpleTableReportDialogCreator.SelectionConfig.SINGLE_SELECTION_WITH_NO_SELECTION_REQUIRED)
				.notModal()
				.withMaximumHeight(300)
				.withHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(getUIContext()))
				.withHiddenCancelButton()
				.show();
		}
		catch (ServerAccessException e) {
			LNExceptionDialogCreator
				.newDialog(getUIContext())
				.withTitle(getName())
				.withMessage(LNException.getMessageDataFrom(e))
				.withThrowable(e)
				.show();
		}
	}

	private SimpleTableReport buildRepairReport() throws ServerAccessException {
		// A lambda cannot assign captured locals, so one-element arrays carry the outcome out;
		// they are read after showDialog returns, so the code expects the runnable to have
		// finished by then.
		final SimpleTableReport[] reports = new SimpleTableReport[1];
		final ServerAccessException[] es = new ServerAccessException[1];

		Runnable runnable = () -> {
			try {
				reports[0] = ((OrganisationElementRepairServlet) ServletAccess.get(OrganisationElementRepairServlet.class))
					.executeWritingRepair(withHiddenCancel, presentationType);
			}
			catch (ServerAccessException e) {
				// A failure shows this server error message and then, once rethrown, doExecute's
				// exception dialog as well, so the user sees two dialogs for one failure.
				ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
				es[0] = e;
			}
		};

		PleaseWaitFactory.showDialog(getUIContext(), getName(), runnable, null);

		if (es[0] != null) {
			throw es[0];
		}

		// A null report from the server is passed on as it is; no EMPTY report is put in its place
		// here.
		return reports[0];
	}

}
