/*
 * Opens a server-held document node in a DOM editor dialog and guards edits with a server-side
 * node lock. Unless read-only, doExecute first calls confirmEditLock, which checks the lock owner
 * and takes the lock; it then downloads the node's file through ResourceManager and shows the
 * editor with a callback. A commit uploads the edited file, with metadata read from its DOM root,
 * and then releases the lock; a cancel only releases it. In edit mode, the download-failure path,
 * the IOException path and both dialog outcomes all release the lock again. Subclasses supply the
 * section and explorer configurations used to show and parse the file.
 */
package com.calnolio.summa.client.sections.dom;

import com.calnolio.common.dom.base.DOMStart;
import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.DialogCallback;
import com.calnolio.common.dom.base.node.AbstractDOMRootNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.base.section.DOMExplorerConfig;
import com.calnolio.common.dom.base.section.DOMSectionConfig;
import com.calnolio.common.dom.base.section.DefaultDOMLicenseProvider;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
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
import ln.base_data.i18n.UITextBlock;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_log.Logger;
import ln.imdb.util.LockingException;

/**
 * {@link ClientUserAction}, die ein Lock auf dem Knoten anfordert, die Datei vom Server 
 * runterlädt und den DOM-Editor mit der Datei in einem Dialog öffnet.
 */
public abstract class AbstractDOMEditUserAction extends ClientUserAction {
	
	private final IdentifiableView viewNode;
	
	/**
	 * This field is not final because confirmEditLock overwrites it with the user's answer when
	 * another user holds the lock. A "yes" keeps this instance read-only on later executions as
	 * well.
	 */
	private boolean readOnlyMode = false;

	/**
	 * Erzeugt eine neue AbstractDOMEditUserAction für den übergeben Knoten ohne den Readonly-Modus.
	 * 
	 * @param uiContext Der UI-Kontext.
	 * @param viewNode Der Knoten.
	 */
	public AbstractDOMEditUserAction(UIContext uiContext, IdentifiableView viewNode) {
		super(uiContext, (Data) UIText.DE("Bearbeiten"));
		this.viewNode = viewNode;
	}
	
	/**
	 * Erzeugt eine neue AbstractDOMEditUserAction für den übergeben Knoten im übergebenen Modus.
	 * 
	 * @param uiContext Der UI-Kontext.
	 * @param viewNode Der Knoten.
	 * @param readOnlyMode Explizite Angabe, ob der DOM Editor nur lesend geöffnet wird. <code>true</code>,
	 * falls das Dokument während des Benutzens des DOM-Editors nur gelesen werden kann.
	 */
	public AbstractDOMEditUserAction(UIContext uiContext, IdentifiableView viewNode, boolean readOnlyMode) {
		super(uiContext, (Data) UIText.DE("Bearbeiten"));
		this.viewNode = viewNode;
		this.readOnlyMode = readOnlyMode;
	}
	
    @Override
    public void doExecute(ActionEvent e) {
        // confirmEditLock returns true either after taking the lock or after switching to
        // read-only at the user's request. Every later isReadOnly check follows the mode as it may
        // have changed here.
        if (!isReadOnly() && !confirmEditLock()) {
            return;
        }

        // The variable is final so the anonymous callback can upload this same file on commit.
        final File downloadFile = getDownloadFile();
        // A null file means the download failed; any error has already been shown. In edit mode
        // the lock taken above is given back before returning.
        if (downloadFile == null) {
            if (!isReadOnly()) {
                releaseNodeLock(getUIContext(), viewNode.getObjectID());
            }
            return;
        }

        DOMSectionConfig domSectionConfig = getDOMSectionConfig();
        DOMExplorerConfig domExplorerConfig = getDOMExplorerConfig();

        // The callback decides through isReadOnly whether a lock is held that must be released on
        // cancel or commit.
        DialogCallback<DOMUIContext> callback = new DialogCallback<DOMUIContext>() {

            @Override
            public void dialogCanceled() {
                if (!isReadOnly()) {
                    releaseNodeLock(getUIContext(), viewNode.getObjectID());
                }
            }

            @Override
            public boolean canCommit(DOMUIContext object) {
                // always allow committing changes
                return true;
            }

            @Override
            public void dialogCommitted() {
                if (!isReadOnly()) {
                    // The upload runs while the lock is still held. The lock is released
                    // afterwards whatever boolean uploadDOMFile returns.
                    uploadDOMFile(getUIContext(), downloadFile);
                    releaseNodeLock(getUIContext(), viewNode.getObjectID());
                }
            }
        };

		try {
			// Editing is enabled only when the action is not read-only. The current user's name
			// and object ID come from the access bridge.
			DOMStart.showDialogFromFileWithoutPleaseWait(getUIContext(), (Data) UIText.DE("Bearbeiten"),
				domSectionConfig, domExplorerConfig, new DefaultDOMLicenseProvider(), downloadFile,
				callback, !isReadOnly(), getAccessBridge().getUserName(),
				getAccessBridge().getUser().getObjectID());
		} catch (IOException e1) {
			// Logs the failure and, in edit mode, gives back the lock, since the editor did not
			// open.
			Logger.fatal(e1);
			if (!isReadOnly()) {
				releaseNodeLock(getUIContext(), viewNode.getObjectID());
			}
		}
    }

    /**
     * The section configuration is also used in uploadDOMFile to create the XML stream handler
     * that parses the edited file.
     */
    protected abstract DOMSectionConfig getDOMSectionConfig();

    protected abstract DOMExplorerConfig getDOMExplorerConfig();

    protected IdentifiableView getDomNode() {
        return viewNode;
    }

    protected final boolean isReadOnly() {
        return readOnlyMode;
    }

    /**
     * Lesen der Datei aus dem Server
     * @return Die Download-Datei oder {@code null}, falls ein Fehler beim Laden auftritt.
     */
    protected File getDownloadFile() {
        // A ServerAccessException yields null without a dialog. IO and license failures show a
        // dialog titled "Bearbeiten" before returning null, and doExecute treats null as an abort.
        try {
            return ResourceManager.getInstance().readResource(
                    getUIContext(), viewNode, ResourceManager.FILE_RESOURCE_CREATOR);
        } catch (ServerAccessException e) {
            return null;
        } catch (IOException e) {
            LNExceptionDialogCreator.newDialog(getUIContext()).withTitle((Data) UIText.DE("Bearbeiten"))
                    .withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
            return null;
        } catch (LicenseException e) {
            LNOptionPane.showErrorMessage(getUIContext().getXWindow(),
                    (Data) UIText.DE("Bearbeiten"),
                    (Data) LicenseException.ERROR_MESSAGE);
            return null;
        }

    }

    /**
     * Wraps a server failure as LockingException, so confirmEditLock has a single failure type to
     * handle.
     */
    private void acquireNodeLock(long objectID) throws LockingException {
        try {
            DOMNodeServlet domServletAccess = ServletAccess.get(DOMNodeServlet.class);
            domServletAccess.createNodeLock(objectID);
        } catch (ServerAccessException e) {
            throw new LockingException(e);
        }
    }

    /**
     * A ServerAccessException is shown to the user instead of being thrown, so callers carry on
     * after this call.
     */
    private void releaseNodeLock(UIContext uiContext, long objectID) {
        try {
            DOMNodeServlet domServletAccess = ServletAccess.get(DOMNodeServlet.class);
            domServletAccess.deleteNodeLock(objectID);
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(uiContext, e);
        }
    }
    
    /**
     * Builds the update container from the saved file first and uploads it afterwards. If reading
     * the file fails, the method returns false before any upload.
     */
    private boolean uploadDOMFile(UIContext uiContext, File domFile) {
        //syncronize version object (version, last update,...)
        DOMImportExportHandler handler = DOMImportExportHandler.createHandlerForDOMExecution();
        PersistentDOMNodeUpdateContainer dne = new PersistentDOMNodeUpdateContainer();

        try {
            AbstractDOMRootNode domRoot = handler.load(domFile,
					getDOMSectionConfig().createDOMXMLStreamHandler());

            dne.setCheckSum(domRoot.getCheckSum());
            dne.setLastUpdate(domRoot.getLastUpdate());
            dne.setLastUpdateUser(domRoot.getLastUpdateUser());
            dne.setLastUpdateUserOID(domRoot.getLastUpdateUserOID());

            // The version is the root's least available version; it is sent with the checksum,
            // last-update data and the view-password configuration name, all read from the root
            // just loaded from the edited file.
            dne.setVersion(domRoot.getLeastAvailableVersion());
            dne.setPasswordConfigurationName(domRoot.getViewPassword().getConfiguration().name());
        } catch (IOException e) {
            LNExceptionDialogCreator.newDialog(uiContext).withTitle((Data) UIText.DE("Speichern"))
                    .withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
            return false;
        } catch (LicenseException ex) {
            LNOptionPane.showErrorMessage(uiContext.getXWindow(),
                    (Data) UIText.DE("Speichern"),
                    (Data) LicenseException.ERROR_MESSAGE);
            return false;
        }
        
        // upload file to server
        try {
            // The upload service returns an ID for the transferred file, and
            // executeWritingUploadFile receives that ID, not the file. A null ID means nothing is
            // written and the method returns false.
            String newUploadFileID = getAccessBridge().getFileUploadService().upload(new FileTransmissionContext(
                	domFile.toPath(), FileTransmissionType.Upload,
                	FileContextType.DOMSection), uiContext);
            if (newUploadFileID == null) {
                return false;
            }
            
            DOMNodeServlet domServletAccess = ServletAccess.get(DOMNodeServlet.class);
            domServletAccess.executeWritingUploadFile(viewNode.getObjectID(), newUploadFileID, dne);

            return true;
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(uiContext, e);
            return false;
        }
    }
    
    /**
     * Returns true only when the action may go on. If the lock owner has the current user's object
     * ID, an "already open" error appears and the result is false. If another user owns it, a
     * "yes" sets readOnlyMode and gives true, and a "no" gives false. With no owner, the lock is
     * acquired.
     */
    private boolean confirmEditLock() {
        // Clientseitig Prüfen, ob Objekt in anderer Ansicht geöffnet ist
        IdentifiableView lockOwner;
        try {
            // A failure to read the owner is shown and stops the action.
            lockOwner = ServletAccess.get(DOMNodeServlet.class).readLockOwner(viewNode.getObjectID());
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            return false;
        }
        // With no owner, the code falls through to acquiring the lock. Reading the owner and
        // acquiring the lock are separate server calls.
        if (lockOwner != null) {
            if (lockOwner.getObjectID() == getAccessBridge().getUser().getObjectID()) {
                UIUnicodeData message = UIText.textDE("Der Knoten '%1' ist bereits geöffnet!").
                        param("%1", viewNode.toData()).
                        build();
				LNOptionPane.showErrorMessage(getUIContext().getXWindow(), (Data) UIText.DE("Daten bearbeiten"),
					(Data) message);
                return false;
            } else {
                UIUnicodeData message = UITextBlock.textDE("Der Knoten"
                                + "'%1' ist zum Bearbeiten durch '%2' gesperrt.\n"
                                + "Soll er schreibgeschützt geöffnet werden?")
                        .param("%1", viewNode.toData())
                        .param("%2", lockOwner.getNameData())
                        .build();
                // The user's answer becomes the mode, so the return value below is exactly that
                // answer.
                readOnlyMode = LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(), (Data) UIText.DE("Daten bearbeiten"), (Data) message);
                // opening continues only in read-only mode
                return isReadOnly();
            }
        }

        try {
            // Reached only when nobody held the lock when the owner was read. If acquiring fails,
            // the failure is logged and the action stops with no lock to release.
            acquireNodeLock(viewNode.getObjectID());
        } catch (LockingException ex) {
            Logger.fatal(ex);
            return false;
        }
        return true;
    }
    
    private static SarahAccessBridge getAccessBridge() {
        // Fetches the singleton inside doPrivileged, so the lookup runs with this code's own
        // permissions and not those of callers further up the stack.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) () -> {
            return SarahAccessBridge.getInstance();
        });
    }

}
