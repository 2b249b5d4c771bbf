/*
 * Loads a report of transient cache sizes from the server into a table and shows it in a dialog
 * with only an OK button. Hyperlink cells in the table offer two actions for the focused row:
 * change that cache's size limit, or halve its size. The constructor builds the panel and fetches
 * the report before showDialog wraps the panel. If the fetch fails, an error message is shown, no
 * table data is set, and the dialog still opens.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.UnitNumber;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import ln.base_data.text.Text;
import ln.ui_x.dialog.OKCancelDialogBuilder;

final class CacheSizesDialog {

    static void showDialog(UIContext uiContext) {
        CacheSizesDialog cacheSizesDialog = new CacheSizesDialog(uiContext);
        OKCancelDialogBuilder builder = OKCancelDialogBuilder.forOKCancel(uiContext)
                .owner(uiContext.getXWindow())
                .content(cacheSizesDialog.panel)
                .title(Text.valueOf("Transient Cache Sizes"));
        // Hiding Cancel leaves OK as the only way out, and no result is read back from the dialog.
        builder.cancelButtonHidden()
                .create().show();
    }


    private final LNPanel panel = new LNPanel();
    private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();

    private CacheSizesDialog(UIContext uiContext) {
        VerticalFormFlowLayout.createEmbeddedDefault(panel).addCrunchableAndFillableRow(reportViewer, 100);
        reportViewer.setHyperlinkPopupController((actions, locationCells) -> {
            // The focused row's key is cast to Integer. The same number is the row index passed to
            // getDataItem and is handed to both actions.
            int row = (Integer) reportViewer.getRowKey(reportViewer.getFocusedCell().getRow());
            // Column index 4 must hold a UnitNumber, whose long value becomes the starting value
            // for the change-limit action. Any other type there throws ClassCastException when the
            // popup opens.
            long size = ((UnitNumber) reportViewer.getDataItem(row, 4)).longValue();
            actions.add(new ManageTransientCacheSizesAction.ChangeCacheSizeLimitAction(uiContext, row, size));
            actions.add(new ManageTransientCacheSizesAction.ReduceCacheSizeToHalfAction(uiContext, row));
        });
        try {
            // The fetch runs synchronously inside the constructor, so the dialog only appears once
            // the server has answered.
            reportViewer.setSimpleTable(ServletAccess.get(DevelopActionsServlet.class).createCacheReport());
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(uiContext, e);
        }
    }
}
