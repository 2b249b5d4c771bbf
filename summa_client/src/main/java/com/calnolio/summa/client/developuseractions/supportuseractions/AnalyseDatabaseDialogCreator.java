/*
 * Shows a dialog holding a single table report of a database analysis fetched from the server. The
 * static showDialog creates an instance. Its constructor places the report viewer and loads the
 * report at once, so the server call finishes before the dialog is built. The dialog then offers
 * only an OK button.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;

public final class AnalyseDatabaseDialogCreator {
    /**
     * Minimum dialog width and height, handed to DialogBuilder.minimumSize.
     */
    private static final int minimumWidth = 410;
    private static final int minimumHeight = 620;

    private final FormPanel formPanel = new FormPanel(true);
    private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();

    private final UIContext uiContext;

    public static void showDialog(@NotNull UIContext uiContext, @NotNull Data dialogTitle) {
        AnalyseDatabaseDialogCreator dialogCreator = new AnalyseDatabaseDialogCreator(uiContext);
        // The cancel button is hidden, and nothing is read back after show(), so the dialog only
        // presents the report.
        DialogBuilder.forOKCancel(uiContext).owner(uiContext.getXWindow()).title(dialogTitle).minimumSize(minimumWidth, minimumHeight).content(dialogCreator.formPanel)
                .cancelButtonVisible(false)
                .create().show();

    }

    private AnalyseDatabaseDialogCreator(@NotNull UIContext uiContext) {
        this.uiContext = uiContext;

        formPanel.add(0, 0, reportViewer, FormLayout.WEST);
        // Loading runs inside the constructor, so a failed server call throws out of showDialog
        // before any dialog is built.
        loadReport();
    }

    private void loadReport() {
        SimpleTableReport report = fetchReport();
        reportViewer.setSimpleTable(report, true);
        reportViewer.refresh();
    }

    private SimpleTableReport fetchReport() {
        try {
            ServerAccessCall<SimpleTableReport> call = () -> ((DevelopActionsServlet) ServletAccess.get(DevelopActionsServlet.class)).readDatabaseAnalyser();
            // The please-wait dialog is tied to the context of UIController's current container,
            // not to the uiContext field.
            return ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(UIController.getInstance().getCurrentUIContainer().getUIContext(), Text.valueOf("Datenbankanalyse wird ausgeführt..."), call);
        } catch (ServerAccessException e) {
            // The failure is shown to the user and then rethrown unchecked, which aborts
            // showDialog.
            LNOptionPane.showErrorMessage(formPanel.getXWindow(), UIText.DE("Fehler"), LNException.getMessageDataFrom(e));
            throw new RuntimeException(e);
        }
    }
}
