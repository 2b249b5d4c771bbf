/*
 * Lists the licensable apps held in a shared data model as a table sorted by name, and offers a
 * link that opens a query dialog and sends the chosen apps to the server. The table is not rebuilt
 * after sending; it changes only when the data model reports an event. A listener is registered
 * when the dialog shows and removed when it closes, so model events redraw the table only while it
 * is open.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.datamodel.LicensableAppDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.License11Servlet;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.datamodel.app.AvailableAppInfo;

import java.awt.event.ActionEvent;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;
import ln.base_data.uri.URI;
import ln.ui_data.geom.Size;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;

/**
 * Simple dialog for listing and managing licensable apps. Currently, new apps can be added only.
 */
final class LicensableAppsDialog {

    // ---------------- Static Fields ----------------

    private static final Size dialogSize = Size.valueOf(300, 130);


    // ---------------- Static Methods ----------------

    static void show(UIContext context) {
        // The builder takes the instance's panel and its show and close callbacks, tying the
        // listener's lifetime to the dialog.
        LicensableAppsDialog dialog = new LicensableAppsDialog(context);

        DialogBuilder.forSimple(context)
            .owner(context)
            .title(UIText.DE("Lizenzierbare Apps"))
            .content(dialog.panel)
            .onShow(dialog::onShow)
            .onClose(dialog::onClose)
            .preferredSize(dialogSize)
            .minimumSizeFunction(xDialog -> dialogSize)
            .create()
            .show();
    }


    // ---------------- Fields ----------------

    private final UIContext uiContext;

    private final LNPanel panel = new LNPanel();
    private final LNHyperlink addLink = new LNHyperlink(UIText.DE("Lizenzierbare Apps hinzufügen"));
    private final SimpleTableReportViewer appTable = new SimpleTableReportViewer();

    /**
     * A shared model keyed by app URI; this dialog only reads it.
     */
    private final MapDataModel<URI, AvailableAppInfo> appModel =
        DataModelAccess.get(LicensableAppDataModelGenerator.class);
    /**
     * A single listener instance is kept so that the same reference can be removed in onClose.
     */
    private final DataModelListener modelListener = this::onDataModelEvent;
    /**
     * Despite its name, this is false while the listener is registered and true otherwise.
     */
    private boolean listening = true;


    // ---------------- Constructor ----------------

    private LicensableAppsDialog(UIContext uiContext) {
        this.uiContext = uiContext;

        this.layoutComponents();
    }


    // ---------------- Private Methods ----------------

    private void layoutComponents() {
        FormPanel formPanel = new FormPanel(true);
        // The label and link share row 0. The table spans both columns of row 1, and column 1 and
        // row 1 take any spare space.
        formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Aktion:")), FormAlignment.LABEL_WEST);
        formPanel.add(1, 0, this.addLink);
        formPanel.add(0, 1, 2, 1, this.appTable, FormAlignment.BOTH_FILL);
        formPanel.addColToFillIfSpaceAvailable(1);
        formPanel.addRowToFillIfSpaceAvailable(1);

        VerticalFormFlowLayout.createEmbeddedDefault(this.panel).addFillableRow(formPanel);

        this.addLink.addActionListener(this::saveSelectedApps);
    }

    private void saveSelectedApps(ActionEvent __) {
        // Cancelling returns without contacting the server.
        var result = LicenseAppQueryDialog.showDialog(panel, uiContext);
        if (result.wasDialogCanceled()) {
            return;
        }

        try {
            License11Servlet licenseServlet = ServletAccess.get(License11Servlet.class);
            // Both the standard and the other app list from the query result are sent in one call.
            // A ServerAccessException is shown to the user and not thrown further.
            licenseServlet.updateLicensableApps(result.getAppInfos(), result.availableYouniversalAppInfos());
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(this.uiContext, ex);
        }
    }

    /**
     * Any model event rebuilds the whole table; the event itself is ignored.
     */
    private void onDataModelEvent(DataModelEvent __) {
        this.refreshTable();
    }

    private void refreshTable() {
        var report = new SimpleTableReport();
        report.addLeftColumn(UIText.DE("URI"));
        report.addLeftColumn(UIText.DE("Name"));
        // The values are sorted by name into a new list, so the model's own order does not matter.
        for (AvailableAppInfo appInfo : this.appModel.values()
            .stream()
            .sorted(Comparator.comparing(AvailableAppInfo::getName))
            .collect(Collectors.toList())) {
            SimpleTableReport.Row row = report.addRow();
            row.addValue(appInfo.getAppUri());
            row.addValue(appInfo.getName());
        }
        this.appTable.setSimpleTable(report);

        // Packing happens only once the panel has a window, so a refresh before showing does not
        // fail.
        Optional.ofNullable(this.panel.getXWindowOrNull()).ifPresent(XWindow::pack);
    }

    private void onShow(Runnable preferredSizeAssigner) {
        // The table is filled before the listener is registered, and the preferred size is
        // assigned only after that, so it is sized around the filled table.
        this.refreshTable();
        DataModelAccess.addDataModelListener(this.appModel, this.modelListener);
        this.listening = false;
        preferredSizeAssigner.run();
    }

    private void onClose() {
        // The listener is removed only if onShow registered it, and resetting the flag stops a
        // second close from removing it twice.
        if (!this.listening) {
            DataModelAccess.removeDataModelListener(this.appModel, this.modelListener);
        }
        this.listening = true;
    }
}
