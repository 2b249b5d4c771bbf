/*
 * Lets the user pick one or more Excel files, then for each file that passes the legacy Excel
 * filter uploads it through the file upload service and asks the ExcelReportServlet to build a
 * report node from it. The servlet call receives the upload ID, the parent node's object ID and
 * the node ID to create, so the upload must succeed first. When the server call fails, an
 * exception dialog is shown, and its result decides whether to give up on that file or to run the
 * upload-and-create sequence again.
 */
package com.calnolio.summa.client.sections.excel;

import com.calnolio.base.collection.list.IList;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;
import com.calnolio.summa.shared.communication.servlet.imdb.ExcelReportServlet;

import java.awt.event.ActionEvent;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

/**
 * User Action for creating Excel Report Nodes
 * 
 */
public class CreateExcelReportNodeUserAction extends AbstractCreateNodeUserAction {

    /**
     * New instance
     */
    public CreateExcelReportNodeUserAction(UIContext uiContext, NodeCreationConfig nodeCreationConfig) {
        super(uiContext, nodeCreationConfig);
    }

    @Override
    protected void doExecute(ActionEvent e) {
        // The chooser offers the macro-allowed Excel filter; an empty result ends the action
        // before any upload.
        IList<File> fileToUpload = LisaFileSupport.displayOpenMultiFileChooser(LisaFileSupport.EXCEL_FILE_MACROS_ALLOWED_FILTER,
                UIText.DE("Berichtsvorlage auswählen"), getUIContext().getUiContainer().getXWindow());

        if(fileToUpload.isEmpty()){
            return;
        }

        for (File file : fileToUpload) {
            // Each chosen file is checked again against the legacy filter, and files it rejects
            // are skipped without any message.
            if(LisaFileSupport.EXCEL_FILE_MACROS_ALLOWED_FILTER_LEGACY.accept(file)){
                uploadAndCreateReport(file);
            }
        }


    }

    /**
     * Returns true once the servlet call completes, and false when the upload yields no ID or the
     * user stops after a server error.
     */
    private boolean uploadAndCreateReport(File fileToUpload) {
        String uploadID = getAccessBridge().getFileUploadService().upload(new FileTransmissionContext(fileToUpload.toPath(),
                FileTransmissionType.Upload, FileContextType.LNExcelReporting), getUIContext());

        // Without an upload ID the servlet is never called.
        if (uploadID == null) {
            return false;
        }

        try {
            ServletAccess.get(ExcelReportServlet.class).createAndUploadExcelReport(uploadID, getParentNode().getObjectID(),
                    getNodeIDToCreate());
        } catch (ServerAccessException ex) {
            // A true result from show() gives up on this file; false calls this method again,
            // which uploads the same file anew and gets a fresh upload ID, so a repeated failure
            // shows the dialog again.
            if (LNExceptionDialogCreator.newDialog(getUIContext()).withOwner(getUIContext().getXWindow()).withTitle(Text.NIL)
                    .withMessage(LNException.getMessageDataFrom(ex)).withThrowable(ex).withType(2)
                    .show()) {

                return false;
            } else {
                return uploadAndCreateReport(fileToUpload);
            }
        }

        return true;
    }

    /**
     * Looks up the bridge singleton inside AccessController.doPrivileged, so the lookup runs with
     * this class's own permissions rather than those of its callers.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}
