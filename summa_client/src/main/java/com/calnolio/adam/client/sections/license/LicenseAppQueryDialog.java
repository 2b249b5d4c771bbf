/*
 * Shows an OK/Cancel form for server, database, user and password, and on OK loads the standard
 * and the youniversal licensable apps from that server through LicensableAppLoader. showDialog
 * builds the instance, installs onCommit as the commit handler and, once show returns, wraps the
 * two lists onCommit stored into a LicenseAppQueryResult. onCommit runs the commit task only when
 * both loads finish without exception; input and connection problems are shown in message dialogs
 * and the commit task is skipped. The result counts as canceled whenever no apps came back, so
 * callers can rely on that one flag.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.http.client.ClientException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.field.LNPasswordField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.field.datafield.DataField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.shared.datamodel.app.AvailableAppInfo;
import com.calnolio.sarah.shared.datamodel.app.AvailableYouniversalAppInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.uri.HTTPURI;
import ln.imdb.string.ModelKey;
import ln.imdb.string.WrongCharacterException;
import ln.ui_data.geom.Size;
import ln.ui_x.XComponent;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LicenseAppQueryDialog {
	private final UIContext uiContext;
	private final Data title;
	private final FormPanel form = new FormPanel(true);
	private final DataField serverField;
	private final StringField databaseField = new StringField();
	private final StringField userField = new StringField();
	private final LNPasswordField passwordField = new LNPasswordField();
	private final LNPanel contentPanel = new LNPanel();

	/**
	 * Written only by onCommit: reset to null at the start of each attempt and set from the loader
	 * calls.
	 */
	private List<AvailableAppInfo> appInfos;
	private List<AvailableYouniversalAppInfo> youniversalAppInfos;

	/**
	 * serverField needs the UI context, so it is built here; layoutForm runs last because it
	 * places the already created fields.
	 */
	private LicenseAppQueryDialog(UIContext uiContext, @NotNull Data title) {
		serverField = new DataField(uiContext, Text.TYPE);
		this.uiContext = uiContext;
		this.title = title;
		layoutForm();
	}

	static LicenseAppQueryResult showDialog(@NotNull XComponent parent, UIContext uiContext) {
		LicenseAppQueryDialog licenseQueryDialog = new LicenseAppQueryDialog(uiContext, UIText.DE("Lizenzierbare Apps abfragen"));
		XOKCancelDialog dialog = DialogBuilder.forOKCancel(uiContext)
				.owner(parent.getXWindow())
				.title(licenseQueryDialog.title)
				.content(licenseQueryDialog.contentPanel)
				.onCommit(licenseQueryDialog::onCommit)
				.minimumSizeFunction(ctx -> Size.valueOf(300,250))
				.create();
		dialog.show();
		// If the user cancels after a failed attempt the fields may be null or half filled;
		// create2 then yields a canceled result with empty lists.
		return LicenseAppQueryResult.create2(dialog.isCanceled(), licenseQueryDialog.appInfos, licenseQueryDialog.youniversalAppInfos);
	}

	public void onCommit(final Runnable commitTask) {
		// Clearing first keeps lists from an earlier attempt out of the result when this attempt
		// fails.
		appInfos = null;
		youniversalAppInfos = null;
		boolean succeeded = false;
		HTTPURI serverAddress = (HTTPURI) HTTPURI.TYPE.convert(serverField.getData());
		// An empty server entry, or an address with no host part, is rejected before any request
		// is made.
		if (serverAddress.isNIL() || serverAddress.getAuthority().isNIL()) {
			LNOptionPane.showErrorMessage(uiContext.getUiContainer(), title, UIText.DE("Bitte geben Sie einen Server an!"));
		} else {
			String user = userField.getStringValue();
			// Kept as a char array so it can be zeroed in the finally block.
			char[] clearPassword = passwordField.getPassword();
			try {
				Name databaseName = Name.valueOf(databaseField.getStringValue());
				ModelKey databaseKey = new ModelKey(databaseName.stringValue());
				// Both loads use the same credentials. If the second one throws, appInfos stays
				// set but succeeded stays false, so nothing is committed.
				this.appInfos = LicensableAppLoader.loadStandardApps(serverAddress, databaseKey, user, clearPassword);
				this.youniversalAppInfos = LicensableAppLoader.loadYouniversalApps(serverAddress, databaseKey, user, clearPassword);
				succeeded = true;
			} catch (WrongCharacterException wce) {
				LNOptionPane.showErrorMessage(uiContext.getUiContainer(), title, UIText.DE("Bitte geben Sie einen Datenbanknamen an!"));
			} catch (ClientException ce) {
				// An interrupted request gets no message dialog; it is rethrown unchecked and
				// leaves this handler.
				if (ce.getReason() == ClientException.Reason.REQUEST_INTERRUPTED) {
					throw new IllegalStateException(ce);
				}

				Data errorData;
				// A failed connection gets a message naming the server address; any other client
				// error shows the exception's own message.
				if (ce.getReason() == ClientException.Reason.CONNECT_FAILED) {
					errorData = UIText.textDE("Die Verbindung zum Server '%1' konnte nicht hergestellt werden! %2")
							.param("%1", serverAddress)
							.param("%2", UIText.DE("Bitte überprüfen Sie Ihre Eingabe!"))
							.build();
				} else {
					errorData = LNException.getMessageDataFrom(ce);
				}
				LNExceptionDialogCreator.newDialog(uiContext).withTitle(title).withMessage(errorData).withThrowable(ce).show();
			} catch (IOException | LNAuthenticateException e) {
				LNExceptionDialogCreator.newDialog(uiContext).withTitle(title).withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
			} finally {
				// Runs on every path, including the rethrow above, so the password never outlives
				// the attempt.
				Arrays.fill(clearPassword, '\0');
			}
		}
		if (succeeded) {
			commitTask.run();
		}
	}

	private void layoutForm() {
		VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(contentPanel);
		layout.addFillableRow(form);

		form.add(0, 0, LNLabel.createCaption(UIText.DE("Server:")), FormAlignment.LABEL_WEST);
		form.add(1, 0, serverField, FormAlignment.HORIZONTAL_FILL);
		form.add(0, 1, LNLabel.createCaption(UIText.DE("Datenbank:")), FormAlignment.LABEL_WEST);
		form.add(1, 1, databaseField, FormAlignment.HORIZONTAL_FILL);
		form.add(0, 2, LNLabel.createCaption(UIText.DE("Benutzer:")), FormAlignment.LABEL_WEST);
		form.add(1, 2, userField, FormAlignment.HORIZONTAL_FILL);
		form.add(0, 3, LNLabel.createCaption(UIText.DE("Kennwort:")), FormAlignment.LABEL_WEST);
		form.add(1, 3, passwordField, FormAlignment.HORIZONTAL_FILL);
		form.addColToFillIfSpaceAvailable(1);
	}

	static class LicenseAppQueryResult extends DialogResult {
		private final List<AvailableAppInfo> appInfos;
		private final List<AvailableYouniversalAppInfo> youniversalAppInfos;

		static LicenseAppQueryResult create2(boolean canceled, @Nullable List<AvailableAppInfo> appInfos, @Nullable List<AvailableYouniversalAppInfo> youniversalAppInfos) {
			// Forces canceled when neither list holds an entry: for example OK pressed, appInfos
			// empty and youniversalAppInfos null gives canceled true.
			canceled = canceled || ((appInfos == null || appInfos.isEmpty()) && (youniversalAppInfos == null || youniversalAppInfos.isEmpty()));
			return new LicenseAppQueryResult(canceled, appInfos, youniversalAppInfos);
		}

		private LicenseAppQueryResult(boolean canceled, @Nullable List<AvailableAppInfo> appInfos, @Nullable List<AvailableYouniversalAppInfo> youniversalAppInfos) {
			super(canceled);
			// A canceled result carries empty lists instead of the passed ones.
			this.appInfos = canceled ? Collections.emptyList() : appInfos;
			this.youniversalAppInfos = canceled ? Collections.emptyList() : youniversalAppInfos;
		}

		@NotNull
		List<AvailableAppInfo> getAppInfos() {
			return this.appInfos;
		}

		@NotNull public List<AvailableYouniversalAppInfo> availableYouniversalAppInfos() {
			return this.youniversalAppInfos;
		}
	}
}
