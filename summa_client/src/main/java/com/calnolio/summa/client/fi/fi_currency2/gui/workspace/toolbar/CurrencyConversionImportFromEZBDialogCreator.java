/*
 * Builds an OK/Cancel dialog on the shared currency-conversion dialog base that fetches exchange
 * rates through the EZB connector for the selected month range and imports them into the selected
 * conversion tables. The connector's own fields fill a panel above the shared controls. On commit,
 * confirmImport checks data levels and tables. runImport then shows a please-wait dialog whose
 * task collects the fetched lines by day, sends them with the invert-rates setting to the server,
 * and shows the returned report. A status listener registered under the "import" key closes the
 * please-wait dialog when a status of type 2 arrives.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.workspace.toolbar;

import com.calnolio.http.client.ClientException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.MediaDocumentDialogCreator;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitBuilder;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitCloser;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitStatusForwarder;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.proxy.WebProxyDialogCreator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.CurrencyModelServlet;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;

import java.awt.Container;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.ui_x.dialog.XOKCancelDialog;

public final class CurrencyConversionImportFromEZBDialogCreator extends AbstractCurrencyConversionDialogBuilder {


	/**
	 * Supplies the query fields shown in the top panel and later answers getResult for the
	 * selected month range.
	 */
	private final EZBConnector ezbConnector;
	
	/**
	 * Shows a dialog with a configuration panel for importing currency conversions.
	 * 
	 * @param uiContext The ui context.
	 * 
	 * @return True if the dialog got canceled, false otherwise.
	 */
	public static boolean showDialog(UIContext uiContext) {
		final CurrencyConversionImportFromEZBDialogCreator dialogCreator = new CurrencyConversionImportFromEZBDialogCreator(uiContext);
		final XOKCancelDialog dialog = dialogCreator.getBuilder(uiContext, dialogCreator).onCommit(dialogCreator::confirmImport).create();
		dialog.show();
		
		return dialog.isCanceled(); 
	}
	
	private CurrencyConversionImportFromEZBDialogCreator(UIContext _uiContext) {
		super(_uiContext, UIText.DE("Wechselkurse von der Europäischen Zentralbank abfragen"));
		
		this.ezbConnector = new EZBConnector(_uiContext);
		
		// ezbConnector is assigned before this call, so createAdditionalTopComponent can use it if
		// the base builds its layout here.
		super.initGUI();
	}

	@Override
	protected Container createAdditionalTopComponent() {
		// The connector adds its own rows to an embedded form layout, starting at row 0.
		InnerFormPanel ezbPanel = new InnerFormPanel();
		FormLayout formLayout = FormLayout.createEmbeddedDefault(ezbPanel);
		
		ezbConnector.fillLayout(formLayout, 0);
		
		return ezbPanel;
	}

	@Override
	protected void addBottomComponents(FormLayout formLayout, int _row) {
		// Nothing to do here
	}
	
	/**
	 * Checks the input fields for errors, presents error messages on problems and import the currency conversions.
	 *  
	 */
	private void confirmImport(Runnable _runnable) {
		// Checks the data level first, then the tables; messages are owned by the dialog that
		// contains the root panel.
		if (hasNoTimeLevels()) {
			LNOptionPane.showErrorMessage(LNSwingUtilities.getXDialogAncestor(getRootPanel()), Text.NIL, UIText.DE("Bitte wählen Sie eine Datenebene!"));
			return;
		}

		if (getCurrencyConversions().isEmpty()) {
			LNOptionPane.showErrorMessage(LNSwingUtilities.getXDialogAncestor(getRootPanel()), Text.NIL, UIText.DE("Bitte wählen Sie eine Wechselkurstabelle!"));
			return;
		}

		runImport(_runnable);
	}
		
	private void runImport(Runnable _runnable) {		
		// The table selection is read once at commit; the month range is read again inside the
		// task.
		final List<CurrencyConversionTreeDataNode> tableNames = getCurrencyConversions();
		
		PleaseWaitStatusForwarder statusForwarder = new PleaseWaitStatusForwarder();
		Runnable pleaseWaitTask = () -> {
			try {
				statusForwarder.statusChanged(new Status(UIText.DE("Wechselkurse werden von der Europäischen Zentralbank abgefragt..."), null));
				
				// Keyed by day, so if the connector yields two lines for the same day, the later
				// line replaces the earlier one.
				Map<Date, Map<String, String>> exchangeRates = new HashMap<>();
				Iterator<EZBConnector.CSVLineContainer> resultData = ezbConnector.getResult(getSelectedMonthRange());
				while (resultData.hasNext()) {
					EZBConnector.CSVLineContainer currentResult = resultData.next();
					exchangeRates.put(currentResult.getDay(), currentResult.getData());
				}
				
				statusForwarder.statusChanged(new Status(UIText.DE("Wechselkurse werden importiert..."), null));

				// Requires the app frame view config to be a ClarkAppFrameViewConfig; any other
				// type throws ClassCastException inside the task.
				boolean invertRates = ((ClarkAppFrameViewConfig) getUiContext().getAppFrameViewConfig()).isInvertRates();
				try {
					// The callback runs only after the server import succeeds and its report
					// dialog has been shown at 1100 by 500.
					final MediaDocument document = ServletAccess.get(CurrencyModelServlet.class).createImportOfCurrencyConversionsFromEZB(getTimeLevels(), getSelectedMonthRange(), exchangeRates, invertRates, tableNames);
					MediaDocumentDialogCreator.showDialog(getRootPanel().getXWindow(), getUiContext(), UIText.DE("Wechselkurse von der Europäischen Zentralbank abfragen"), document, 1100, 500, true);
					_runnable.run();
				} catch (ServerAccessException e) {
					// Server errors are caught inside the outer try, so they are reported without
					// the proxy hint; the callback is not run.
					LNExceptionDialogCreator.newDialog(getUiContext()).withOwner(getUiContext().getUiContainer())
							.withTitle(Text.NIL)
							.withMessage(LNException.getMessageDataFrom(e))
							.withThrowable(e).withApplicationModality(false).show();
				}
			} catch (ClientException e) {
				// Connector client errors show the connector's proxy error text with an appended
				// proxy link; the callback is not run.
				WebProxyDialogCreator.showErrorWithAppendedProxyLink(getUiContext(), Text.NIL, EZBConnector.EZB_PROXY_ERROR_MESSAGE, e);
			} catch (IOException | URISyntaxException e) {
				LNExceptionDialogCreator.newDialog(getUiContext()).withOwner(getUiContext().getUiContainer())
						.withTitle(Text.NIL)
						.withMessage(LNException.getMessageDataFrom(e))
						.withThrowable(e).withApplicationModality(false).show();
			}
		};

		final PleaseWaitCloser closeTrigger = new PleaseWaitCloser();
		// While registered, the listener sees statuses reported under "import"; type 2 triggers
		// close and every other type is ignored.
		StatusListener statusListener = (Status status) -> {
			if (status.getStatusType() == 2) {
				closeTrigger.close();
			}
		};

		// Registration brackets buildAndShow: the listener is added just before it and removed
		// just after it returns.
		getAccessBridge().addStatusListener("import", statusListener);

		new PleaseWaitBuilder()
			.setUiContext(getUiContext())
			.setMessage(UIText.DE("Wechselkurse werden importiert..."))
			.setStatusForwarder(statusForwarder)
			.setCloser(closeTrigger)
			.setTask(pleaseWaitTask)
			.buildAndShow();
		
		getAccessBridge().removeStatusListener("import", statusListener);
	}

	/**
	 * Same privileged bridge lookup as in the export dialog.
	 */
	private static SarahAccessBridge getAccessBridge() {
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) () -> SarahAccessBridge.getInstance());
	}
}
