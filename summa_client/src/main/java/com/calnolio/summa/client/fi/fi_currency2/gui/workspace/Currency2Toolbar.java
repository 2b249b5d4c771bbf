/*
 * Builds the currency section toolbar: an import link that opens a popup of two import actions, an
 * export link, and a section search bound to a fixed OID parameter. The constructor builds the
 * toolbar, which adds both links and then creates the userActions list that the import link's
 * listener reads on click. The spreadsheet import checks the chosen file, uploads it to get a
 * handle, and asks the currency servlet to import from that handle behind a wait dialog. It then
 * shows the returned report document.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.workspace;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.MediaDocumentDialogCreator;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.SectionSearchProvider;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;
import com.calnolio.summa.client.fi.fi_currency2.gui.workspace.toolbar.CurrencyConversionExportDialogCreator;
import com.calnolio.summa.client.fi.fi_currency2.gui.workspace.toolbar.CurrencyConversionImportFromEZBDialogCreator;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.CurrencyModelServlet;

import java.awt.event.ActionEvent;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

/**
 * Toolbar for the 'Currency2'-module.
 * 
 */
public final class Currency2Toolbar extends ExplorerDetailSectionToolBar {

	public Currency2Toolbar(DefaultExplorerDetailSection pSection) {
		super(pSection, new SectionSearchProvider(pSection, new SectionSearchProvider.OIDSearchParameterProvider(1302L)));

		// Runs after super has set up the base toolbar, so newGroup can be used inside
		// buildToolbar.
		buildToolbar();
	}

	private UserActionList userActions;
	private LNHyperlink importLink;

	private void buildToolbar() {
		ToolBarGroup mainGroup = newGroup("currency2MainGroup");

		// split button
		addImportLink(mainGroup);

		// export link
		addExportLink(mainGroup);

		// The popup list is created after the import link is added. This works because the
		// listener reads userActions only when clicked, by which time construction has finished.
		createUserActions();
	}

	private void createUserActions() {

		userActions = new UserActionList();

		EzbImportUserAction ezbImportAction = new EzbImportUserAction();
		userActions.add(ezbImportAction);

		ExcelImportUserAction excelImportAction = new ExcelImportUserAction();
		userActions.add(excelImportAction);
	}

	private void addExportLink(final ToolBarGroup pGroup) {
		ClientUserAction action = new ExportUserAction();
		pGroup.add(action.createHyperLink());
	}

	private void addImportLink(final ToolBarGroup pGroup) {

		importLink = new LNHyperlink((Data) UIText.DE("Wechselkurse importieren"));

		importLink.addActionListener(e -> {
			// The popup is anchored at the link's left edge, one link-height down, so it opens
			// directly below the link.
			PopupManager.showPopup(userActions, importLink, 0, importLink.getHeight(), false);
		});

		// Only the import link is gated here, and the flag is set once, when the toolbar is built.
		importLink.setUsable(SecurityManager.current().hasPermission(SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES));

		pGroup.add(importLink);
	}

	private static SarahAccessBridge getAccessBridge() {
		// Looks up the SarahAccessBridge singleton inside a privileged block, so the lookup runs
		// with this class's permissions rather than its callers'.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// user actions

	/**
	 * UserAction 'export currency conversion'
	 */
	private class ExportUserAction extends ClientUserAction {

		ExportUserAction() {
			super(Currency2Toolbar.this.getUiContext(), (Data) UIText.DE("Wechselkurse exportieren"));
		}

		@Override
		protected void doExecute(ActionEvent pEvent) {
			// All export work happens in the dialog creator; this action only opens it with the
			// toolbar's UI context.
			CurrencyConversionExportDialogCreator.showDialog(Currency2Toolbar.this.getUiContext());
		}
	}

	private class EzbImportUserAction extends ClientUserAction {
		EzbImportUserAction() {
			super(Currency2Toolbar.this.getUiContext(), (Data) UIText.DE("von der Europ\u00e4ischen Zentralbank abrufen"), Symbol.FLAG_EU);
		}

		@Override
		protected void doExecute(ActionEvent pEvent) {
			CurrencyConversionImportFromEZBDialogCreator.showDialog(Currency2Toolbar.this.getUiContext());
		}
	}

	private class ExcelImportUserAction extends ClientUserAction {

		/**
		 * One title is shared by the file chooser, both error messages and the report dialog.
		 */
		private final UIText excelTitle = UIText.DE("Wechselkurse aus MS Excel importieren");

		ExcelImportUserAction() {
			super(Currency2Toolbar.this.getUiContext(), (Data) UIText.DE("aus MS Excel"), Symbol.EXCEL_16);
		}

		@Override
		protected void doExecute(ActionEvent pEvent) {
			File file = LisaFileSupport.displayOpenFileChooser(
					LisaFileSupport.EXCEL_FILE_FILTER,
					(Data) excelTitle,
					getUIContext().getUiContainer().getXWindow());

			// When the chooser returns null, no import is attempted.
			if (file != null) {
				importExcelFile(file);
			}
		}

		/**
		 * Returns false at each stopping point (missing file, directory, no upload handle, server
		 * error) and true only after the report dialog has been shown.
		 */
		private boolean importExcelFile(File file) {

			// Both checks run before the upload, so neither a missing path nor a folder reaches
			// the upload service; each shows an error naming the file.
			if (!file.exists()) {
				LNOptionPane.showErrorMessage(getUIContext().getXWindow(), (Data) excelTitle,
						(Data) UIText.textDE("Die angegebene Datei '%1' existiert nicht!")
								.param("%1", (Data) Text.safeValueOf(file.getName())).build());
				return false;
			}

			if (file.isDirectory()) {
				LNOptionPane.showErrorMessage(getUIContext().getXWindow(), (Data) excelTitle,
						(Data) UIText.textDE("Das Element '%1' ist ein Ordner. Bitte w\u00e4hlen Sie eine Datei aus!")
								.param("%1", (Data) Text.safeValueOf(file.getName())).build());
				return false;
			}

			// The upload is tagged with the currency-conversion context type, and the returned
			// handle is the only thing the server import receives.
			String handle = getAccessBridge().getFileUploadService().upload(
					new FileTransmissionContext(file.toPath(), FileTransmissionType.Upload, FileContextType.LNCurrencyConversion),
					getUIContext());

			// upload did not return a handle: nothing to import
			if (handle == null) {
				return false;
			}

			// lambda for server access call
			ServerAccessCall<MediaDocument> serverCall = () -> {
				// The servlet is fetched inside the lambda, so the lookup happens only when the
				// wait-dialog helper executes the call.
				CurrencyModelServlet serv = ServletAccess.get(CurrencyModelServlet.class);

				// create importer and execute import
				return serv.createImportOfCurrencyConversionsFromExcel(handle);
			};

			try {
				MediaDocument report = ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(
						getUIContext(),
						(Data) UIText.DE("Wechselkurse werden importiert..."),
						serverCall);
				// The server returns the import report as a media document, which is shown in a
				// 750 by 600 dialog.
				MediaDocumentDialogCreator.showDialog(getUIContext().getXWindow(), getUIContext(), (Data) excelTitle, report, 750, 600, true);
			} catch (ServerAccessException e) {
				// On a server failure the error is shown to the user, no report dialog opens, and
				// the import ends with false.
				ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
				return false;
			}

			return true;
		}
	}
}
