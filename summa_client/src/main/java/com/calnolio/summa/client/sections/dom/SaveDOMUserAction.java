/*
 * A save action shown inside an open DOM editor. It writes the editor's current state to the local
 * file, uploads that file, attaches it to the node on the server and then clears the section's
 * change flag. It starts disabled, and updateState enables it only when the editor was not opened
 * read-only and the section reports changes. For the upload, metadata is read back from the
 * written file into an update container, the file goes through the upload service, and the
 * returned ID is written to the node.
 */
package com.calnolio.summa.client.sections.dom;

import com.calnolio.common.dom.base.node.AbstractDOMRootNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.base.section.DOMExplorerDetailSection;
import com.calnolio.common.dom.base.section.DOMUserActions;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.dom.PersistentDOMNodeUpdateContainer;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;
import com.calnolio.summa.shared.communication.servlet.imdb.DOMNodeServlet;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

/**
 * {@link ClientUserAction}, die die aktuellen Einstellungen des DOM-Editors in die Datei speichert und die File auf dem Server sichert.
 */
public class SaveDOMUserAction extends ClientUserAction implements DOMUserActions.StatefulUserAction {
	
	private final IdentifiableView viewNode;
	private final DOMExplorerDetailSection section;
	private final File file;
	/**
	 * The mode is fixed at construction, so an editor opened read-only never enables this action.
	 */
	private final boolean readOnlyMode;

	/**
	 * Erzeugt eine neue SaveDOMUserAction für den übergeben Knoten. Die Aktion wird nur aktiviert,
	 * wenn nicht im Readonly-Modus geöffnet wurde und Änderungen vorliegen.
	 * 
	 * @param viewNode Der Knoten. 
	 * @param section Die geöffnete DOM-Sektion.
	 * @param file Die geöffnete Datei.
	 * @param readOnlyMode Explizite Angabe, ob der DOM Editor nur lesend geöffnet wird.
	 */
	public SaveDOMUserAction(IdentifiableView viewNode, DOMExplorerDetailSection section, File file, boolean readOnlyMode) {
		super(section.getUIContext(), (Data) UIText.DE("Speichern"), Symbol.SAVE_24);
		this.viewNode = viewNode;
		this.section = section;
		this.file = file;
		this.readOnlyMode = readOnlyMode;
		setAccelerator(LNKeyStroke.SAVE);
		// The action stays disabled until updateState finds changes in a writable editor.
		setEnabled(false);
	}

	@Override
	protected void doExecute(ActionEvent e) {
		// The upload is attempted only when saveToFile reports success. The change flag is then
		// cleared whatever boolean uploadFile returns.
		if (DOMUserActions.saveToFile(section, file, getAccessBridge().getUserName(), getAccessBridge().getUser().getObjectID())) {
			this.uploadFile(getUIContext(), file);
			section.clearChangeFlag();
		}
	}

	@Override
	public void updateState() {
		// Both conditions must hold: with readOnlyMode false and hasChanged true the action is
		// enabled, and in a read-only editor it always stays disabled.
		setEnabled(!readOnlyMode && section.hasChanged());
	}

	/**
	 * The root is read back from the file just saved, so the metadata sent comes from what was
	 * written.
	 */
	private boolean uploadFile(UIContext uiContext, File domFile) {
		//synchronize version object (version, last update,...)
		DOMImportExportHandler handler = DOMImportExportHandler.createHandlerForDOMExecution();
		PersistentDOMNodeUpdateContainer dne = new PersistentDOMNodeUpdateContainer();

		try {
			AbstractDOMRootNode domRoot = handler.load(domFile,
				section.getSectionConfig().createDOMXMLStreamHandler());

			dne.setCheckSum(domRoot.getCheckSum());
			dne.setLastUpdate(domRoot.getLastUpdate());
			dne.setLastUpdateUser(domRoot.getLastUpdateUser());
			dne.setLastUpdateUserOID(domRoot.getLastUpdateUserOID());

			dne.setVersion(domRoot.getLeastAvailableVersion());
			dne.setPasswordConfigurationName(domRoot.getViewPassword().getConfiguration().name());
		} catch (IOException e) {
			LNExceptionDialogCreator.newDialog(uiContext)
				.withTitle((Data) UIText.DE("DOMNodeUserActions.upload"))
				.withMessage(LNException.getMessageDataFrom(e))
				.withThrowable(e)
				.show();
		} catch (LicenseException e) {
			LNOptionPane.showErrorMessage(uiContext.getXWindow(),
				(Data) LicenseException.ERROR_TITLE, (Data) LicenseException.ERROR_MESSAGE);
		}

		//upload file to server
		try {
			// A null ID means nothing is written to the node, and the method returns false.
			String newUploadFileID = getAccessBridge().getFileUploadService().upload(new FileTransmissionContext(
				domFile.toPath(), FileTransmissionType.Upload,
				FileContextType.DOMSection), uiContext);
			if (newUploadFileID == null) {
				return false;
			}
			DOMNodeServlet domServletAccess = ServletAccess.get(DOMNodeServlet.class);
			// The node's object ID, the upload ID and the metadata container go to the server in
			// one call. A ServerAccessException there is shown and turns into false.
			domServletAccess.executeWritingUploadFile(viewNode.getObjectID(), newUploadFileID, dne);

			return true;
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
			return false; //Das Hochladen der Datei ist fehlgeschlagen
		}
	}
	
	/**
	 * Fetches the singleton inside doPrivileged, so the lookup runs with this code's own
	 * permissions and not those of its callers.
	 */
	private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) () -> {
            return SarahAccessBridge.getInstance();
        });
    }

}
