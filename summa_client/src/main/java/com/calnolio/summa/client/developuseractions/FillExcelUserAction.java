/*
 * Has the server write an Excel workbook of persistent values under a generated name, then
 * downloads that same name and lets the user save it as xlsx. The server call runs behind a
 * please-wait dialog and must finish first, because the download looks the file up by the name
 * passed to it. A server-access failure skips the download and shows an error message.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.text.Text;

final class FillExcelUserAction extends ClientUserAction {
    FillExcelUserAction(UIContext uiContext) {
        super(uiContext, Text.valueOf("Fill Excel Sheet with PersistentValues"));
    }

    @Override
    protected void doExecute(ActionEvent actionEvent) {
        // The millisecond timestamp keeps names from separate runs apart, unless two runs fall in
        // the same millisecond. The same string is both the name the server writes and the name
        // the download fetches.
        String fileName = "createExcelFile" + System.currentTimeMillis();
        try {
            ServerAccessRunnable accessRunnable = () -> ServletAccess.get(DevelopActionsServlet.class)
                    .readExcelSheetWithValues(fileName);

            // executing the server access
            ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(),
                    Text.valueOf("Creating Excel Sheet with PersistentValues..."),
                    accessRunnable);

            // Runs only after the server call returned without exception. "xlsx" is passed as the
            // extension for the saved file.
            getAccessBridge().getFileDownloadService()
                    .downloadAndSaveFile(getUIContext(), fileName, "xlsx");

        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
        }
    }

    /**
     * Looks up the bridge under doPrivileged with this class's own permissions, fetching it anew
     * on each call.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>)
                SarahAccessBridge::getInstance);
    }
}
