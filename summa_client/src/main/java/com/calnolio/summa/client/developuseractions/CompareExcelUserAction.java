/*
 * Lets the user pick an .xlsx file, uploads it, has the server build a comparison workbook from
 * it, and downloads the result as "Comparison_" plus the input's name in the same folder. The
 * steps depend strictly on each other: the upload yields the id the server call consumes, and the
 * server call returns the id the download consumes. Cancelling the file chooser or getting no
 * upload id ends the action without any message from this code. Server-access failures and I/O
 * failures each get their own error dialog.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.exception.LNException;
import ln.base_data.text.Text;

final class CompareExcelUserAction extends ClientUserAction {
    CompareExcelUserAction(UIContext uiContext) {
        super(uiContext, Text.valueOf("Compare PersistentValues From Excel Sheet"));
    }

    @Override
    protected void doExecute(ActionEvent actionEvent) {
        File selectedFile = LisaFileSupport.displayOpenFileChooser(
                new String[]{"xlsx"}, 0,
                getName(), getUIContext().getXWindow());
        // Null means the chooser was closed without a selection, so nothing is uploaded.
        if (selectedFile == null) {
            return;
        }

        FileTransmissionContext uploadContext
                = new FileTransmissionContext(
                selectedFile.toPath(), FileTransmissionType.Upload, FileContextType.Internal);
        String uploadId = getAccessBridge().getFileUploadService().upload(uploadContext, getUIContext());

        // With no upload id the server has nothing to read, so the action stops before any server
        // call.
        if (uploadId == null) {
            return;
        }

        // executing the server access
        try {
            // Wrapping the call in a lambda lets the please-wait helper run it while its dialog is
            // visible, rather than running it here.
            ServerAccessCall accessCall = () -> ServletAccess.get(DevelopActionsServlet.class)
                    .readComparisonExcelTableExportedToFile(uploadId);

            // The result is cast to String and used as the download id. Anything else returned by
            // the servlet fails with ClassCastException.
            final String downloadId = (String) ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(),
                    Text.valueOf("Creating Excel Sheet with Comparison..."), accessCall);

            // The download target is a separate file next to the uploaded one, so the input stays untouched.
            File comparisonFile = new File(selectedFile.getAbsoluteFile().getParentFile(),
                    "Comparison_" + selectedFile.getName());
            // For /home/u/values.xlsx the download goes to /home/u/Comparison_values.xlsx. The
            // call is synchronous, so the success message below only follows a completed download.
            getAccessBridge().getFileDownloadService()
                    .downloadFromServerSynchronously(getUIContext(), downloadId, comparisonFile, false);
            // Reached only if neither the server call nor the download threw.
            LNOptionPane.showInformationMessage(
                    getUIContext().getUiContainer(),
                    getName(),
                    Text.valueOf("Comparison successfully created"));

        } catch (ServerAccessException ep) {
            ServerAccessUIUtil.showErrorMessage(getUIContext(), ep);
        } catch (IOException ex) {
            // I/O failures, for example while writing the comparison file, are shown with their
            // message and the throwable attached.
            LNExceptionDialogCreator.newDialog(getUIContext())
                    .withTitle(getName())
                    .withMessage(LNException.getMessageDataFrom(ex))
                    .withThrowable(ex)
                    .show();
        }
    }

    /**
     * Looks up the bridge inside doPrivileged, so the lookup runs with this class's own
     * permissions whatever code is on the call stack. The bridge is fetched anew on each call, not
     * cached.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>)
                SarahAccessBridge::getInstance);
    }
}
