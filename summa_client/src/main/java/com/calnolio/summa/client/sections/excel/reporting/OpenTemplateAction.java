/*
 * Menu action that downloads the current node's template file and starts it through
 * FileNodeDownloadAndStarter.
 */
package com.calnolio.summa.client.sections.excel.reporting;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.tree.FileNodeDownloadAndStarter;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;

import ln.base_data.Data;
import ln.base_data.other.symbol.SymbolInformationUtil;

class OpenTemplateAction extends ClientUserAction {

    final ReportTemplateMenuListener listener;

    OpenTemplateAction(ReportTemplateMenuListener listener, UIContext uiContext, Data text) {
        super(uiContext, text);
        this.listener = listener;
    }

    @Override
    protected void doExecute(ActionEvent evt) {
        IdentifiableView view = listener.panel.sectionModel.getCurrentExplorerNode();
        // The extension is taken from the node's symbol, not from the panel's extension property
        // that the download action uses.
        String extension = SymbolInformationUtil.getFileExtension(view.getSymbol());
        FileNodeDownloadAndStarter action = new FileNodeDownloadAndStarter(listener.panel.detailContext, view, extension);
        // Passes the section model's configure-constraint permission as the first flag and true as
        // the second.
        action.execute(listener.panel.sectionModel.hasConfigureConstraintPermission(), true);
    }
}
