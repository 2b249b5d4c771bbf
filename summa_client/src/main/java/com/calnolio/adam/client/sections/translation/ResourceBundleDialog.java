/*
 * Drives the creation of a resource bundle for one release on the server and lets the user save it
 * to a local file. showDialog derives the release key and type from the filter and opens the
 * dialog; once it is shown, a background job asks the servlet for the bundle while a status
 * listener mirrors server progress into the labels and the progress bar. The job stores either a
 * file key or an error report and then enables the matching buttons. Saving downloads that file
 * key into the target file and commits, while the syntax-error button opens the report in a second
 * dialog; closing removes the status listener again.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.CreateResourceBundleResult;
import com.calnolio.adam.shared.communication.servlet.imdb.SourceCodeStringServlet;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.LNProgressBar;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.SwingUtilities;

import ln.base_concurrency.ThreadPool;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog to interactively create multi language resource bundles.
 */
final class ResourceBundleDialog {

    /**
     * Minimum dialog size in pixels, passed to the dialog builder.
     */
    private static final int DIALOG_WIDTH = 600;
    private static final int DIALOG_HEIGHT = 250;

    private final LNPanel panel = new LNPanel();
    private final LNLabel currentStatusLabel = LNLabel.createCaption(UIText.DE("Aktueller Status:"));
    private final LNLabel statusTextLabel = LNLabel.createEmptyText();
    private final LNLabel progressCaptionLabel = LNLabel.createCaption(UIText.DE("Fortschritt:"));
    private final LNLabel progressTextLabel = LNLabel.createEmptyText();
    private final LNButton saveButton = new LNButton(UIText.DE("Resource-Bundle speichern"));
    private final LNButton cancelButton = new LNButton(UIText.DE("Abbrechen"));
    private final LNButton syntaxErrorButton = new LNButton(UIText.DE("Syntaxfehler"), Symbol.WARNING_16);
    /**
     * The release key and its derived type are fixed per dialog and are sent unchanged to the
     * servlet.
     */
    private final String releaseKey;
    private final byte releaseType;
    private final File targetFile;
    /**
     * Set by the background job only when the bundle has no errors; save reads it for the
     * download.
     */
    private String fileKey;
    private final FormPanel formPanel = new FormPanel(UIText.DE("Status"), true);
    private final InnerFormPanel buttonPanel = new InnerFormPanel();
    private final InnerFormPanel statusPanel = new InnerFormPanel();
    private final InnerFormPanel progressPanel = new InnerFormPanel();
    private final LNProgressBar progressBar = new LNProgressBar();
    /**
     * Starts as an empty report and is replaced by the servlet's report when the bundle contains
     * errors.
     */
    private SimpleTableReport errorReport = new SimpleTableReport();
    private final UIContext uiContext;

    /**
     * Only the first of the filter's release keys is used; an empty key set makes next() throw
     * NoSuchElementException.
     */
    private static String getReleaseKey(TranslationFilter filter) {
        return filter.getReleaseKeys().iterator().next();
    }

    /**
     * Maps the key prefix to the type code sent to the servlet, e.g. a key starting with
     * "CalnoLio" yields 1 and one starting with "MC" yields 2; any other key throws
     * IllegalStateException, which aborts showDialog before any dialog is built.
     */
    private static byte getReleaseType(String releaseKey) {
        if (releaseKey.startsWith("MC")) {
            return (byte) 2;
        }
        if (releaseKey.startsWith("CalnoLio")) {
            return (byte) 1;
        }
        throw new IllegalStateException("snh: release key not supported: " + releaseKey);
    }

    /**
     * The title shows the release key in parentheses, and the show and close hooks tie the
     * background work and the status listener to the dialog's lifetime.
     */
    static void showDialog(UIContext context, TranslationFilter filter, File targetFile) {

        String releaseKey = getReleaseKey(filter);
        byte releaseType = getReleaseType(releaseKey);

        ResourceBundleDialog dialog = new ResourceBundleDialog(context, releaseKey, releaseType, targetFile);
        DialogBuilder.forSimple(context).
            owner(context.getXWindow()).
            title(UIText.textDE("Resource-Bundle erzeugen %1").
                    param("%1", Text.safeValueOf("(" + releaseKey + ")")).
                    build()).
            minimumSize(DIALOG_WIDTH, DIALOG_HEIGHT).
            content(dialog.panel).
            onShow(dialog::onDialogShown).
            onClose(dialog::onDialogClosed).
            create().
            show();
    }

    private ResourceBundleDialog(UIContext uiContext, String releaseKey, byte releaseType, File targetFile) {

        this.uiContext = uiContext;
        this.releaseKey = releaseKey;
        this.releaseType = releaseType;
        this.targetFile = targetFile;

        buildLayout();
    }

    /**
     * The builder hands in the callback that finishes showing; it runs only after the job is
     * scheduled and the listener registered.
     */
    private void onDialogShown(@NotNull Runnable onShown) {
        createResourceBundles();
        registerStatusListener();
        onShown.run();
    }

    private void onDialogClosed() {
        unregisterStatusListener();
    }

    /**
     * Registration and removal use the same "createBundles" key and the same listener instance, so
     * both must be kept in step.
     */
    private void registerStatusListener() {
        getAccessBridge().addStatusListener("createBundles", statusListener);
    }

    private void unregisterStatusListener() {
        getAccessBridge().removeStatusListener("createBundles", statusListener);
    }

    private void buildLayout() {

        // All three buttons stay disabled until the background job reports its outcome through
        // updateButtons.
        saveButton.setEnabled(false);
        cancelButton.setEnabled(false);
        syntaxErrorButton.setEnabled(false);

        saveButton.addActionListener(action -> save());
        cancelButton.addActionListener(action -> cancelDialog());
        syntaxErrorButton.addActionListener(action -> showErrorReport());

        VerticalFormFlowLayout.createEmbeddedDefault(statusPanel).
                addFillableRow(progressTextLabel);

        VerticalFormFlowLayout.createEmbeddedDefault(progressPanel).
                addFillableRow(progressBar, 1.0D, FormAlignment.HORIZONTAL_FILL);

        formPanel.add(0, 0, currentStatusLabel);
        formPanel.add(1, 0, statusTextLabel, FormAlignment.HORIZONTAL_FILL);
        formPanel.add(0, 1, progressCaptionLabel);
        formPanel.add(1, 1, statusPanel, FormAlignment.HORIZONTAL_FILL);
        formPanel.add(1, 1, progressPanel, FormAlignment.HORIZONTAL_FILL);
        formPanel.addColToFillIfSpaceAvailable(progressPanel);

        HorizontalFormFlowLayout buttonLayout = HorizontalFormFlowLayout.createEmbeddedDefault(buttonPanel);
        buttonLayout.addColumn(syntaxErrorButton);
        buttonLayout.addColumn(saveButton);
        buttonLayout.addColumn(cancelButton);

        // The form takes the vertical space while the button row stays aligned to the east below
        // it.
        VerticalFormFlowLayout dialogLayout = VerticalFormFlowLayout.createDefault(panel);
        dialogLayout.addFillableRow(formPanel);
        dialogLayout.addRow(buttonPanel, FormAlignment.EAST);
    }

    private void showErrorReport() {
        ErrorReportDialog.showErrorDialog(uiContext, errorReport);
    }

    private void cancelDialog() {
        getDialog().cancel();
    }

    @NotNull
    private XDialog getDialog() {
        return LNSwingUtilities.getXDialogAncestor(panel);
    }

    /**
     * downloadBundle handles its own IOException, so the dialog is committed after the download
     * attempt in either case.
     */
    private void save() {
        downloadBundle();
        getDialog().commit();
    }

    private void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    private void setErrorReport(SimpleTableReport errorReport) {
        this.errorReport = errorReport;
    }

    /**
     * Called from the background job, so the button changes are posted to the event dispatch
     * thread. On success save and cancel become usable; on failure save stays off, cancel and the
     * syntax-error button are enabled and the progress bar is hidden.
     */
    private void updateButtons(boolean success) {
        SwingUtilities.invokeLater(() -> {
            if (success) {
                saveButton.setEnabled(true);
                cancelButton.setEnabled(true);
            }
            else {
                saveButton.setEnabled(false);
                cancelButton.setEnabled(true);
                syntaxErrorButton.setEnabled(true);
                progressBar.setVisible(false);
            }
        });

    }

    /**
     * Status updates come in through the access bridge and are likewise posted to the event
     * dispatch thread before any label is touched.
     */
    private final StatusListener statusListener = status -> SwingUtilities.invokeLater(() -> {
        // status type 1 signals a failed run
        if (status.getStatusType() == 1) {
            statusTextLabel.setText(UIText.DE("Der Vorgang konnte nicht erfolgreich abgeschlossen werden."));
            progressTextLabel.setText(status.getStatusText());
        }
        else {
            // Any other status type is treated as progress: its text goes to the status label, and
            // value, maximum and progress text go to the bar.
            statusTextLabel.setText(status.getStatusText());
            progressBar.setProgress(status.getValue(), status.getMaxValue(), status.getProgressText());
        }
    });

    /**
     * The servlet call runs on the thread pool so the dialog stays responsive; fileKey or
     * errorReport is stored before updateButtons is called, so the data behind a button is set
     * before that button is enabled.
     */
    private void createResourceBundles() {
        Runnable r = () -> {
            try {
                SourceCodeStringServlet servlet = ServletAccess.get(SourceCodeStringServlet.class);
                CreateResourceBundleResult bundleResult = servlet.readResourceBundleResult(releaseKey, releaseType);

                if (bundleResult.containsErrors()) {
                    setErrorReport(bundleResult.getErrorReport());
                    updateButtons(false);
                }
                else {
                    setFileKey(bundleResult.getFileKey());
                    updateButtons(true);
                }

            }
            catch (ServerAccessException e) {
                // A failed server access shows the error and closes the dialog without enabling
                // any button.
                ServerAccessUIUtil.showErrorMessage(uiContext, e);
                getDialog().close();
            }
        };

        ThreadPool.getInstance().schedule(r);
    }

    /**
     * Downloads the bundle stored under fileKey on the server into targetFile and waits until it
     * is done; success is confirmed with the target path, and an IOException is shown in an
     * exception dialog instead of propagating.
     */
    private void downloadBundle() {
        try {
            getAccessBridge().getFileDownloadService().
                    downloadFromServerSynchronously(uiContext, fileKey, targetFile, false);

            UIText msg = UIText.textDE("Das Resource-Bundle '%1' wurde erfolgreich erzeugt!").
                    param("%1", Text.valueOf(targetFile.toString())).
                    build();
            LNOptionPane.showInformationMessage(panel, UIText.DE("Resource-Bundle erzeugen"), msg);
        }
        catch (IOException ex) {
            LNExceptionDialogCreator.newDialog(uiContext).
                    withTitle(UIText.DE("Datei speichern")).
                    withMessage(LNException.getMessageDataFrom(ex)).
                    withThrowable(ex).
                    show();
        }
    }

    /**
     * Looks up the bridge singleton inside AccessController.doPrivileged, so the lookup runs with
     * this class's own permissions.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    /**
     * Read-only dialog that lists the syntax errors from the error report; its cancel button is
     * hidden, so OK is the only way out.
     */
    private static final class ErrorReportDialog {

        private final SimpleTableReportViewer viewer = new SimpleTableReportViewer();
        private final MultiLineLabel descriptionLabel = new MultiLineLabel(UIText.DE("Es wurden Fehler an den folgenden Stellen in der Übersetzung gefunden. Bitte korrigieren Sie diese und erzeugen Sie das Resource-Bundle erneut."));
        private final FormPanel panel = new FormPanel();

        static void showErrorDialog(UIContext uiContext, SimpleTableReport report) {

            ErrorReportDialog dialog = new ErrorReportDialog(report);
            DialogBuilder.forOKCancel(uiContext).owner(uiContext).title(UIText.DE("Resource-Bundle erzeugen"))
                    .content(dialog.panel)
                    .cancelButtonHidden().create().show();
        }

        /**
         * Builds the layout first, then loads the report into the viewer.
         */
        private ErrorReportDialog(SimpleTableReport report) {

            buildLayout();

            viewer.setSimpleTable(report);
        }

        private void buildLayout() {
            viewer.setOpaque(false);
            panel.add(0, 0, descriptionLabel, FormAlignment.HORIZONTAL_FILL);
            // The description spans the width on top, and the report viewer below fills the
            // remaining space in both directions.
            panel.add(0, 1, viewer, FormAlignment.BOTH_FILL);
            panel.addColToFillIfSpaceAvailable(viewer);
        }

    }
}
