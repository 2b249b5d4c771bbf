/*
 * Menu action that opens the report configuration dialog for the panel behind the shared menu
 * listener.
 */
package com.calnolio.summa.client.sections.excel.reporting;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;

import ln.base_data.Data;

class ConfigureReportAction extends ClientUserAction {

    final ReportTemplateMenuListener listener;

    ConfigureReportAction(ReportTemplateMenuListener listener, UIContext uiContext, Data text) {
        super(uiContext, text);
        this.listener = listener;
    }

    @Override
    protected void doExecute(ActionEvent evt) {
        // Passes the panel together with its detail context and section model, which bind must
        // already have set.
        ExcelReportingConfigDialog.showDialog(listener.panel, listener.panel.detailContext, listener.panel.sectionModel);
    }
}
