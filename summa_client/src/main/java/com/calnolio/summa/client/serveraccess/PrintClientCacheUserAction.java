/*
 * User action that opens a dialog showing the ValueManager's cache state, with a summary text
 * above a table report. showDialog first builds the content object, which fills its panel from
 * ValueManager. It then builds an OK-only dialog around that panel, taking the owner from the
 * panel's dialog ancestor if it has one.
 */
package com.calnolio.summa.client.serveraccess;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;

public class PrintClientCacheUserAction extends ClientUserAction {

    public PrintClientCacheUserAction(UIContext uiContext) {
        super(uiContext, (Data) Text.valueOf("print cache information"));
    }

    @Override
    protected void doExecute(ActionEvent event) {
        ClientCacheDialog.showDialog(getUIContext());

    }

    private static final class ClientCacheDialog {

        static void showDialog(UIContext context) {
            // The cache data is read once, while the content is built.
            ClientCacheDialog content = new ClientCacheDialog();
            //@formatter:off
            ((OKCancelDialogBuilder) (Object) ((OKCancelDialogBuilder) (Object) ((OKCancelDialogBuilder) (Object) DialogBuilder.forOKCancel(context)
                .owner(content.getOwner()))
                .title((Data) Text.valueOf("Client Cache")))
                .content(content.panel))
                .cancelButtonHidden()
                .create().show();
            //@formatter:on
        }

        private final FormPanel panel;

        private ClientCacheDialog() {
            panel = new FormPanel(true);
            populate();
        }

        private void populate() {
            SimpleTableReport cacheReport = ValueManager.getInstance().createCacheReport();
            String cacheSummary = ValueManager.getInstance().getCacheSummary();
            SimpleTableReportViewer viewer = new SimpleTableReportViewer();
            viewer.setSimpleTable(cacheReport);

            // Row 0 holds the summary, filled horizontally; row 1 holds the table viewer, filled
            // both ways so it takes the remaining space.
            panel.add(0, 0, new MultiLineLabel((Data) TextBlock.safeValueOf(cacheSummary)), FormPanel.HORIZONTAL_FILL);
            panel.add(0, 1, viewer, FormPanel.BOTH_FILL);
        }

        /**
         * Returns null when the panel has no dialog ancestor, and that dialog's owner otherwise.
         */
        public XWindow getOwner() {
            if (LNSwingUtilities.getXDialogAncestorOrNull(panel) == null) {
                return null;
            }
            return LNSwingUtilities.getXDialogAncestor(panel).getOwner();
        }
    }

}
