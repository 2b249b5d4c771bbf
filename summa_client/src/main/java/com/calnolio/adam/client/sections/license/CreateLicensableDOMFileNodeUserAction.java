/*
 * Lets the user pick a file, checks that it parses as a DOM XML file, uploads it and asks the
 * server to create a licensable file node under the current parent node. Each step ends the action
 * on failure. An unparsable or unreadable file shows an error, a null upload ID ends it quietly,
 * and a server error is shown to the user.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.common.dom.base.io.DefaultDOMXMLStreamHandler;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.i18n.UIText;
import ln.xml.ImportParseRuntimeException;

import lombok.SneakyThrows;

/**
 * A user action used to create a licensable DOM file.
 *
 */
public class CreateLicensableDOMFileNodeUserAction extends AbstractCreateNodeUserAction {
	public CreateLicensableDOMFileNodeUserAction(UIContext uiContext, NodeCreationConfig nodeCreationConfig) {
		super(uiContext, nodeCreationConfig);
	}

	@Override
	@SneakyThrows
	protected void doExecute(ActionEvent e) {
		UIContext context = getUIContext();
		File file = LisaFileSupport.displayOpenFileChooser(UIText.DE("Datei-Auswahl"), context.getUiContainer().getXWindow());
		if (file != null) {
			try (FileInputStream inputStream = new FileInputStream(file)) {
				// The parsed element is discarded; parsing only serves to reject files that are
				// not valid DOM XML before anything is uploaded.
				new DefaultDOMXMLStreamHandler().loadElementFromStream(inputStream, file.getName(), false);
			} catch (IOException | ImportParseRuntimeException e1) {
				LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Fehler"),
						UIText.DE("Die Datei ist ungültig. Bitte wählen Sie eine lizenzierbare Datei!"));
				return;
			}
			String uploadId = getBridge().getFileUploadService().upload(new FileTransmissionContext(file.toPath(),
					FileTransmissionType.Upload, FileContextType.LicensableFile), context);
			// A null upload ID means nothing was uploaded, so no node is created.
			if (uploadId == null) {
				return;
			}
			try {
				// The server builds the node from the uploaded file, identified by uploadId, under
				// the parent node's object ID.
				ServletAccess.get(AdamMiscServlet.class)
						.createLicensableDOMFileNode(uploadId, getParentNode().getObjectID());
			} catch (ServerAccessException exc) {
				ServerAccessUIUtil.showErrorMessage(context, exc);
			}
		}
	}

	private static SarahAccessBridge getBridge() {
		// The bridge singleton is fetched inside doPrivileged so the lookup runs with this class's
		// own permissions rather than those of its callers.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}
}
