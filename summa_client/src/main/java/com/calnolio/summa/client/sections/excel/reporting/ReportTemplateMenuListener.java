/*
 * Opens the more-options popup of the report panel and carries the template upload that
 * ReplaceTemplateAction uses. Each click on the panel's more-options link builds a fresh action
 * list: configure, a separator, then open, download and replace template. Each action holds this
 * listener and reaches the panel, its detail context and section model through it.
 */
package com.calnolio.summa.client.sections.excel.reporting;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.LockServlet;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;

class ReportTemplateMenuListener implements ActionListener {

    /**
     * The panel whose fields every action reaches through this listener; set once and never
     * changed.
     */
    final ExcelReportingDetailPanel panel;

    ReportTemplateMenuListener(ExcelReportingDetailPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Events from any other source are ignored.
        if (evt.getSource() == panel.moreOptionsLink) {
            UserActionList actionList = new UserActionList();
            actionList.add(new ConfigureReportAction(this, panel.detailContext, UIText.DE("Konfigurieren")));
            actionList.addSeparator();
            actionList.add(new OpenTemplateAction(this, panel.detailContext, UIText.DE("Berichtsvorlage öffnen")));
            actionList.add(new DownloadTemplateAction(this, panel.detailContext, UIText.DE("Berichtsvorlage herunterladen")));
            actionList.add(new ReplaceTemplateAction(this, panel.detailContext, UIText.DE("Berichtsvorlage ersetzen")));
            // Shown at offset 0 and the link's height relative to the link, which places the popup
            // just below it.
            PopupManager.showPopup(actionList, panel.moreOptionsLink, 0, panel.moreOptionsLink.getHeight(), false);
        }
    }

    /**
     * Uploads the file, then registers the returned file ID for the node's object ID through
     * LockServlet and shows the panel anew. A null file ID ends without registering.
     */
    final void uploadTemplate(File fileToUpload, IdentifiableView node) {
        try {
            // Uploads in the LNExcelReporting file context, bound to the panel's detail context.
            String fileId = ExcelReportingDetailPanel.getSarahAccessBridge().getFileUploadService()
                    .upload(new FileTransmissionContext(fileToUpload.toPath(),
                    FileTransmissionType.Upload, FileContextType.LNExcelReporting), panel.detailContext);
            if (fileId == null)
                return;

            LockServlet lockServlet = ServletAccess.get(LockServlet.class);
            lockServlet.createFileUpload(node.getObjectID(), fileId);
            // the panel shows the new template's placeholders
            panel.detailContext.refreshDetailPanel();
        } catch (ServerAccessException ex) {
            // On a server error a dialog titled like the replace action shows the message and the
            // exception; its result tells whether the user cancelled.
            boolean canceled = LNExceptionDialogCreator.newDialog(panel.detailContext)
                    .withOwner(panel.detailContext.getXWindow())
                    .withTitle(UIText.DE("Berichtsvorlage ersetzen"))
                    .withMessage(LNException.getMessageDataFrom(ex))
                    .withThrowable(ex)
                    .withType(2)
                    .show();
            // retry the upload unless the dialog was cancelled
            if (!canceled) {
                // Each retry uploads the same file again and can open another dialog, repeating
                // until an upload succeeds or the user cancels.
                uploadTemplate(fileToUpload, node);
            }
        }
    }
}
