package com.calnolio.summa.client.sections;

import com.calnolio.common.dom.base.io.DOMVersion;
import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.base.node.AbstractDOMRootNode;
import com.calnolio.common.dom.base.node.DOMDescriptionRootNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.base.section.DOMSectionConfig;
import com.calnolio.common.dom.script.elements.HelpTopicDescriptionElementWrapper;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.DialogBoundsConfig;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.dom.PersistentDOMNodeUpdateContainer;
import com.calnolio.sarah.shared.misc.LinkTreeDataNode;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;
import com.calnolio.summa.client.sections.script.dialogs.InformationDialogCreator;
import com.calnolio.summa.shared.communication.servlet.imdb.DOMNodeServlet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.ui_x.XWindow;

/**
 * Abstract base class for general detail panels of dom sections with hyperlinks to edit, import, export
 * and show information about a file.<br>
 * Extend this class to implement a view panel for your own file based section.
 */
public abstract class AbstractDOMDPSectionGeneralPanel<T extends DPSectionModel> extends FormPanel implements Usable.Callback {

    /**
     * The label that shows the element type.
     */
    protected final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();

    /**
     * Hyper link to edit corresponding DOM containers.
     */
    protected final LNHyperlink editHyperlink = new LNHyperlink(UIText.DE("Bearbeiten"));

    /**
     * Hyper link to import a file.
     */
    protected final LNHyperlink importHyperlink = new LNHyperlink(UIText.DE("Importieren"));

    /**
     * Hyper link to export a file.
     */
    protected final LNHyperlink exportHyperlink = new LNHyperlink(UIText.DE("Exportieren"));

    /**
     * Hyper link to open the information dialog.
     */
    protected final LNHyperlink informationHyperlink = new LNHyperlink(UIText.DE("Informationen"));


    /**
     * These flags are set only by initHyperlinkVisibility and are combined with the license state
     * in updateHyperlinkVisibility. The information hyperlink has no flag and its visibility is
     * never changed here.
     */
    private boolean editVisible;
    private boolean importVisible;
    private boolean exportVisible;

    /**
     * Both stay null until initGeneralPanel runs, so the getters below return null before then.
     */
    private T model;
    private DetailPanelContext context;

    /**
     * The ordered name field for this element.
     */
    protected final PanelDataField nameField = new PanelDataField(context, Name.TYPE);

    /**
     * One listener serves all four hyperlinks and dispatches on the identity of the event source.
     * A ServerAccessException from an import or export has already been shown to the user in
     * importFile or exportFile before it arrives here.
     */
    private final ActionListener hyperlinkListener = (ActionEvent event) -> {
        try {
            if (event.getSource() == editHyperlink) {
                createAndExecuteShowDesignerAction(event);
            } else if (event.getSource() == importHyperlink) {
                importFile();

            } else if (event.getSource() == exportHyperlink) {
                exportFile();

            } else if (event.getSource() == informationHyperlink) {
                showDocumentation();
            }

        } catch (ServerAccessException ex) {
        }
    };

    /**
     * Initializes this panel with its title and auto-size capability.
     */
    public AbstractDOMDPSectionGeneralPanel() {
        super(UIText.DE("Allgemein"), true);
        // Without this registration shouldSetUsable would never be consulted for the components of
        // this panel.
        setUsableCallback(this);
    }

    @Override
    public boolean shouldSetUsable(Usable comp, boolean usable) {
        // Hyperlinks receive the inverse of the requested usable state, while every other
        // component keeps the requested state.
        if (comp instanceof LNHyperlink) {
            return !usable;
        }
        return usable; // Hyperlinks already checked above
    }

    /**
     * Sets the model and registers the hyperlink listeners.
     */
    public void initGeneralPanel(T model) {
        this.model = model;
        this.context = model.getContext();

        // fill and initialize values
        typeLabel.setModelAndKey(this.model, "key_type", "oid");
        nameField.setModelAndKey(this.model, "name");

        // The listener is added on every call, so calling initGeneralPanel twice makes each click
        // run its action twice.
        editHyperlink.addActionListener(hyperlinkListener);
        importHyperlink.addActionListener(hyperlinkListener);
        exportHyperlink.addActionListener(hyperlinkListener);
        informationHyperlink.addActionListener(hyperlinkListener);

        // Edit and export visibility depend on the license keys, so they are recomputed whenever
        // the model's key list changes.
        model.getPropertyChangeFacade().addPropertyChangeListener("validForLicenseKeys", this::updateHyperlinkVisibility);
    }

    /**
     * Gets the creator for loading the dom section resource.
     * @return Returns the resource creator.
     */
    protected abstract ResourceManager.ResourceCreator<? extends AbstractDOMRootNode, String> getResourceCreator();

    /**
     * Gets the dom section config for this file based section.
     * @return Returns the dom section config.
     */
    protected abstract DOMSectionConfig getSectionConfig();

    /**
     * Creates and executes the appropriate action to show the dom section in the designer.
     */
    protected abstract void createAndExecuteShowDesignerAction(ActionEvent e);

    /**
     * Gets the dp section model. Only available after initGeneralPanel is called.
     * @return Returns the dp section model.
     */
    protected T getDPSectionModel() {
        return model;
    }

    /**
     * Gets the detail panel context. Only available after initGeneralPanel is called.
     * @return Returns the detail panel context.
     */
    protected DetailPanelContext getDetailPanelContext() {
        return context;
    }

    /**
     * Initializes the hyperlinks' visibility.
     * @param editVisible If the hyperlink to edit the dom container should be visible.
     * @param importVisible If the hyperlink to import a file should be visible.
     * @param exportVisible If the hyperlink to export a file should be visible.
     */
    protected void initHyperlinkVisibility(boolean editVisible, boolean importVisible, boolean exportVisible) {
        this.editVisible = editVisible;
        this.importVisible = importVisible;
        this.exportVisible = exportVisible;
        // This is a direct call rather than a property change, so there is no event to pass.
        updateHyperlinkVisibility(null);
    }

    /**
     * Helper method to find the original node contained in a tree data node.
     */
    protected IdentifiableView getOriginalNode(IdentifiableView node) {
        // Link nodes are followed through their owners until a node that is not a link is reached.
        // Any other node, including null, is returned unchanged.
        return node instanceof LinkTreeDataNode ? getOriginalNode(((LinkTreeDataNode)node).getOwner()) : node;
    }

    /**
     * Imports a file.<br>
     * Opens a file-chooser, asks for confirmation and uploads the selected file.
     */
    protected void importFile() throws ServerAccessException {
        IdentifiableView explorerNode = ((IdentifiableView)getDetailPanelContext().getCurrentExplorerNode());
        DOMSectionConfig config = getSectionConfig();

        // Open file-chooser
        File selectedFile = LisaFileSupport.displayOpenFileChooser(new String[]{config.getFileExtension()}, 0, UIText.DE("Datei importieren"), this.getXWindow());

        // A null file means the chooser was cancelled.
        if (selectedFile == null) {
            return;
        }

        boolean userWantsReplace = LNOptionPane.showYesNoDialog(this, UIName.DE("Ersetzen"), UIText.textDE("M\u00f6chten Sie die bestehende Datei durch die Datei '%1' ersetzen?").param("%1", Text.safeValueOf(selectedFile.getName())).build());

        // Declining the confirmation returns before the file is read or uploaded.
        if (!userWantsReplace) {
            return;
        }

        // Load the selected file
        try {
            // The file is parsed locally, without a license check, only to read the metadata sent
            // along with the upload.
            AbstractDOMRootNode fileDOM = DOMImportExportHandler.createHandlerForDOMExecution().loadWithoutLicenseChecking(selectedFile, config.createDOMXMLStreamHandler());
            PersistentDOMNodeUpdateContainer updateContainer = new PersistentDOMNodeUpdateContainer();

            // The checksum, update info, version and password configuration are taken from the
            // imported file, not from the current section model.
            updateContainer.setCheckSum(fileDOM.getCheckSum());
            updateContainer.setLastUpdate(fileDOM.getLastUpdate());
            updateContainer.setLastUpdateUser(fileDOM.getLastUpdateUser());
            updateContainer.setLastUpdateUserOID(fileDOM.getLastUpdateUserOID());
            updateContainer.setVersion(fileDOM.getLeastAvailableVersion());
            updateContainer.setPasswordConfigurationName(fileDOM.getViewPassword().getConfiguration().name());

            // The file is uploaded first. The returned handler ID then tells the servlet which
            // upload to write into the node. A null ID skips the write call.
            String handlerID = getSarahAccess().getFileUploadService().upload(new FileTransmissionContext(selectedFile.toPath(), FileTransmissionType.Upload, FileContextType.DOMSection), this.context);
            if (handlerID != null) {
                ((DOMNodeServlet)ServletAccess.get(DOMNodeServlet.class)).executeWritingUploadFile(explorerNode.getObjectID(), handlerID, updateContainer);
            }

        } catch (ServerAccessException e) {
            // The error is shown here and then rethrown. The hyperlink listener catches it, so it
            // is not reported a second time.
            ServerAccessUIUtil.showErrorMessage(getDetailPanelContext(), e);
            throw e;

        } catch (IOException e) {
            // Read errors from the local file end the import with a dialog and are not rethrown.
            LNExceptionDialogCreator.newDialog(getDetailPanelContext()).withTitle(UIText.DE("Fehler beim Importieren")).withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
        }
    }

    /**
     * Exports a file.<br>
     * Opens a file-chooser, then loads the file resource and saves it on disk.
     */
    private void exportFile() throws ServerAccessException {
        // Link nodes are resolved to their original, so the default file name and the resource
        // that is read both come from that original.
        IdentifiableView explorerNode = getOriginalNode((IdentifiableView)getDetailPanelContext().getCurrentExplorerNode());
        DOMSectionConfig config = getSectionConfig();
        // The file is saved in the model's least available version, not the newest format.
        DOMVersion leastAvailableVersion = (DOMVersion)getDPSectionModel().get("leastAvailableVersion");

        XWindow owner = this.getXWindow();
        String ext = config.getFileExtension();
        File selectedFile = LisaFileSupport.displaySaveFileChooser(LisaFileSupport.appendFileNameExtension(explorerNode.getName(), ext), new String[]{ext}, 0, UIText.DE("Exportieren"), owner);
        // This can also return null, and the check below then ends the export just like a
        // cancelled chooser.
        selectedFile = LisaFileSupport.checkFileForWriting(selectedFile, ext, owner, false, true);
        if (selectedFile == null) {
            return;
        }
        try {
            // The resource is read only after a target file has been chosen, so cancelling costs
            // no server access.
            AbstractDOMRootNode fileDOM = (AbstractDOMRootNode)ResourceManager.getInstance().readResource(getDetailPanelContext(), explorerNode, getResourceCreator());
            DOMImportExportHandler.createHandlerForDOMExecution().save(fileDOM, selectedFile, config.createDOMXMLStreamHandler(), leastAvailableVersion);

            LNOptionPane.showInformationMessage(this, UIText.DE("Exportieren"), UIText.DE("Die Datei wurde erfolgreich exportiert!"));

        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(getDetailPanelContext(), e);
            throw e;
        } catch (IOException e) {
            Logger.fatal(e);
            LNExceptionDialogCreator.newDialog(getDetailPanelContext()).withTitle(UIText.DE("Exportieren")).withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
        } catch (LicenseException e) {
            // A license failure shows only the generic license message, without the exception
            // details.
            LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Exportieren"), LicenseException.ERROR_MESSAGE);
        }
    }

    /**
     * Shows documentation dialog.
     */
    private void showDocumentation() {
        HelpTopicDescriptionElementWrapper wrapper = null;
        IdentifiableView explorerNode = getOriginalNode((IdentifiableView) getDetailPanelContext().getCurrentExplorerNode());

        try {
            AbstractDOMRootNode fileDOM = (AbstractDOMRootNode) ResourceManager.getInstance().readResource(getDetailPanelContext(), explorerNode, getResourceCreator());
            AbstractDOMNode dwc = fileDOM.getChildByClassType(DOMDescriptionRootNode.class);
            // A section without a description child yields a null wrapper.
            wrapper = dwc != null ? new HelpTopicDescriptionElementWrapper(explorerNode.toString(), dwc, explorerNode.getObjectID()) : null;

        } catch (IOException e) {
            Logger.fatal(e);
            LNExceptionDialogCreator.newDialog(getDetailPanelContext()).withTitle(UIText.DE("Dokumentation konnte nicht geladen werden!")).withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
            return;

        } catch (ServerAccessException e) {
            LNExceptionDialogCreator.newDialog(getDetailPanelContext()).withTitle(UIText.DE("Dokumentation konnte nicht geladen werden!")).withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
            return;
        } catch (LicenseException e) {
            // Just do nothing
        }

        DialogBoundsConfig.Type type = DialogBoundsConfig.Type.DOMInformationDialog;

        // The documentation tab is kept only when the wrapper has a media document that is
        // non-empty or has child elements.
        if (wrapper == null || wrapper.getMediaDocument() == null
                || (wrapper.getMediaDocument().isEmpty()
                && wrapper.getChildCount() == 0)) {

            type = DialogBoundsConfig.Type.DomInformationDialogWithoutDocumentationTab;
        }

        // These strings are property keys of the model that the dialog displays.
        InformationDialogCreator.showDialog(type, UIController.getInstance().getCurrentUIContainer().getUIContext(), model, "leastAvailableVersion", "lastUpdate", "checkSum", "passwordConfiguration", wrapper, true);
    }


    /**
     * Test if this section is enabled by the active license keys.
     * @return Returns true if so.
     */
    protected final boolean isLicensed() {
        return AbstractDOMRootNode.isLicenseSupported((Collection)getDPSectionModel().getValue("validForLicenseKeys"), getSarahAccess().getLicense());
    }

    /**
     * Updates the hyperlinks' visibility depending on the configured flags and the active license keys.
     */
    protected void updateHyperlinkVisibility(PropertyChangeEvent e) {
        // Import visibility is deliberately independent of the license, while edit and export also
        // require a valid license.
        boolean isLicensed = isLicensed();
        editHyperlink.setVisible(editVisible && isLicensed);
        importHyperlink.setVisible(importVisible);
        exportHyperlink.setVisible(exportVisible && isLicensed);
    }


    private static SarahAccessBridge getSarahAccess() {
        // The bridge is fetched in a privileged block so the lookup runs with this class's own
        // permissions.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}
