/*
 * Replaces the report template of the current explorer node with a local Excel file the user
 * picks, after checking the file lock on the server. When another owner holds the lock an error
 * dialog names the file and the owner and nothing is uploaded; otherwise a file chooser opens and
 * the chosen file goes to ReportTemplateMenuListener.uploadTemplate.
 */
package com.calnolio.summa.client.sections.excel.reporting;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.file.FileLockingSupport;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.event.ActionEvent;
import java.io.File;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.TextBlock;
import ln.ui_x.XWindow;

class ReplaceTemplateAction extends ClientUserAction {

    final ReportTemplateMenuListener listener;

    ReplaceTemplateAction(ReportTemplateMenuListener listener, UIContext uiContext, Data text) {
        super(uiContext, text);
        this.listener = listener;
    }

    @Override
    protected void doExecute(ActionEvent evt) {
        // The node whose template is replaced; its object ID keys both the lock query and the
        // upload registration.
        IdentifiableView view = listener.panel.sectionModel.getCurrentExplorerNode();
        // Only errors while reading the lock owner land in this catch, and they are shown
        // to the user as an error message. Upload errors are handled inside uploadTemplate.
        try {
            String owner = FileLockingSupport.readFileLockOwnerName(listener.panel.detailContext, view.getObjectID());
            // A null owner and the literal "MYSELF" both let the replacement go on; any other
            // owner name blocks it.
            if (owner != null && !owner.equals("MYSELF")) {
                //file is already locked
                LNOptionPane.showErrorMessage(listener.panel.moreOptionsLink,
                        UIText.DE("Datei gesperrt"),
                        UITextBlock.textDE("Die Datei '%1' ist zum Bearbeiten von '%2' gesperrt worden.\n" +
                                                        "Bitte versuchen Sie es zu einem späteren Zeitpunkt erneut.")
                                .param("%1", view.getNameData())
                                .param("%2", TextBlock.safeValueOf(owner))
                                .build());
                // Returns before the chooser opens, so nothing is uploaded.
                return;
            }

            // The chooser is owned by the window of the more-options link and uses the Excel
            // filter that allows macro files.
            XWindow owner2 = listener.panel.moreOptionsLink.getXWindow();
            File fileToUpload = LisaFileSupport.displayOpenFileChooser(LisaFileSupport.EXCEL_FILE_MACROS_ALLOWED_FILTER,
                    UIText.DE("Datei-Auswahl"), owner2);
            // A null result ends the action without uploading.
            if (fileToUpload == null)
                return;
            listener.uploadTemplate(fileToUpload, view);
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(listener.panel.detailContext, ex);
        }
    }
}
