/*
 * Fetches a table of all links under a help node from the help servlet, showing a please-wait
 * dialog during the call. A report with rows opens in a non-modal dialog whose OK button reloads
 * the report and whose hyperlinks navigate to their targets. An empty report shows an information
 * message instead.
 */
package com.calnolio.adam.client.sections.help;

import com.calnolio.adam.shared.communication.servlet.imdb.AdamHelpServlet;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;

public class HelpTopicShowAllLinksUserAction extends ClientUserAction {

    private final TreeDataNode node;

    public HelpTopicShowAllLinksUserAction(@NotNull UIContext uiContext, TreeDataNode node) {
        super(uiContext, UIText.DE("Alle Links anzeigen"));
        this.node = node;
    }

    @Override
    protected void doExecute(ActionEvent event) {
        // loadReport never returns null, so a server error ends in the same row-count check as a
        // normal result.
        SimpleTableReport report = loadReport();
        if (report.getRowCount() > 0) {
            LinksReportDialog.show(this, getUIContext(), report);
        } else {
            showNoElementsMessage(getUIContext().getUiContainer());
        }
    }

    private SimpleTableReport loadReport() {
        try {
            // The servlet call runs while a please-wait dialog is shown.
            return (SimpleTableReport) ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(),
                    UIText.DE("Bitte warten"),
                    (ServerAccessCall) () -> ServletAccess.get(AdamHelpServlet.class).readAllLinksReport(node.getObjectID()));
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            // The error is shown first, then EMPTY is returned in place of a report.
            return SimpleTableReport.EMPTY;
        }
    }

    private void showNoElementsMessage(UIContainer uiContainer) {
        // The same text is used as both the title and the body.
        LNOptionPane.showInformationMessage(uiContainer,
                UIText.DE("Keine Elemente vorhanden."),
                UIText.DE("Keine Elemente vorhanden."));
    }

    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    private static final class LinksReportDialog {

        private final HelpTopicShowAllLinksUserAction action;
        private final UIContext context;
        private final SimpleTableReportViewer viewer = new SimpleTableReportViewer();
        private final FormPanel panel = new FormPanel();

        static void show(HelpTopicShowAllLinksUserAction action, UIContext context, SimpleTableReport report) {
            LinksReportDialog dialog = new LinksReportDialog(action, context, report);
            // OK is relabelled to refresh and Cancel to close. onCommit passes refresh a Runnable
            // that closes the dialog.
            DialogBuilder.forOKCancel(context)
                    .owner(context)
                    .content(dialog.panel)
                    .okayButtonText(UIText.DE("Aktualisieren"))
                    .cancelButtonText(UIText.DE("Schließen"))
                    .onCommit(dialog::refresh)
                    .modal(false)
                    .create().show();
        }

        private LinksReportDialog(HelpTopicShowAllLinksUserAction action, UIContext context, SimpleTableReport report) {
            this.action = action;
            this.context = context;

            viewer.setSimpleTable(report);
            // A clicked hyperlink is resolved through the access bridge into a navigation point,
            // and the context navigates there.
            viewer.setHyperlinkHandler(hyperlink -> context.navigateTo(
                    getAccessBridge().loadNavigationPoint(context, hyperlink)
            ));

            panel.add(0, 0, viewer, FormPanel.BOTH_FILL);
        }

        /**
         * Reloads the report. If the new report is empty, the dialog is closed and the "no
         * elements" message shown; otherwise only the table contents are replaced.
         */
        private void refresh(Runnable closeDialog) {
            SimpleTableReport report = action.loadReport();
            if (report.getRowCount() == 0) {
                closeDialog.run();
                action.showNoElementsMessage(context.getUiContainer());
            } else {
                viewer.setSimpleTable(report);
            }
        }
    }
}
