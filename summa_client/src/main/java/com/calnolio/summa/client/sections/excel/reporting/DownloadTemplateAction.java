/*
 * Menu action that downloads the report template of the current explorer node and saves it through
 * the file download service, using the file name extension the panel reads from its section model.
 * Server errors are shown to the user and not passed on.
 */
package com.calnolio.summa.client.sections.excel.reporting;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.event.ActionEvent;

import ln.base_data.Data;

class DownloadTemplateAction extends ClientUserAction {

    final ReportTemplateMenuListener listener;

    DownloadTemplateAction(ReportTemplateMenuListener listener, UIContext uiContext, Data text) {
        super(uiContext, text);
        this.listener = listener;
    }

    @Override
    protected void doExecute(ActionEvent evt) {
        // The node comes from the section model, which is the one the detail panel shows.
        IdentifiableView view = listener.panel.sectionModel.getCurrentExplorerNode();
        assert view != null : "Node should not be null here. Action is triggered from DetailPanel of this node";
        try {
            // The extension comes from the panel's model property, so the saved file gets the
            // template's own type.
            ExcelReportingDetailPanel.getSarahAccessBridge().getFileDownloadService()
                    .downloadAndSaveFile(listener.panel.detailContext, view, listener.panel.getFileNameExtension());
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(listener.panel.detailContext, ex);
        }
    }
}
