/*
 * Builds and drives the report-creation dialog, which has a target-file field with a chooser, an
 * overwrite option and an open-after-creation option. loadSettings fills the form from the
 * per-object user config and replaces the file name with an unused default name. On OK,
 * collectPlaceholderValues checks the target file, stores the form settings in the config and
 * gathers placeholder values. If it returns a map, the dialog's okay action runs and
 * downloadReport asks the server for the report, copies it to the target file and, if chosen,
 * opens it on a pool thread. targetFile is set during the check and read by both the download and
 * the open step.
 */
package com.calnolio.summa.client.sections.excel.reporting;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lib.platform.PlatformUtil;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNButtonFactory;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.ExcelReportServlet;
import com.calnolio.summa.shared.container.excel.ExcelReportNodesUserConfig;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderConstraint;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ln.base_concurrency.ThreadPool;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_io_old.util.FileExecutionException;
import ln.base_io_old.util.filehandling.FileSupport;
import ln.base_util.exception.NotSupportedException;
import ln.ui_x.XComponent;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.OKCancelDialogBuilder;

import org.jetbrains.annotations.NotNull;

public final class ExecuteReportDialogCreator {

    private final FormPanel formPanel = new FormPanel(true);

    private final LNButton selectFileButton = LNButtonFactory.createButtonSelection(UIText.DE("Datei wählen"));
    private final LNLabel targetLabel = LNLabel.createCaption(UIText.DE("Ziel:"));
    private final StringField fileNameField = new StringField();
    private final LNCheckBox overwriteCheckBox = new LNCheckBox(
            UIText.DE("Vorhandene Datei ohne Nachfrage ersetzen"));
    private final LNCheckBox openFileCheckBox = new LNCheckBox(
            UIText.DE("Bericht in MS Excel öffnen"));
    private final DetailPanelContext context;
    private final DPSectionModel model;
    /**
     * Set by collectPlaceholderValues and null when the writability check rejects the chosen file.
     */
    private File targetFile;

    /**
     * Settings are loaded before the dialog is created, so the fields are already filled when it
     * appears.
     */
    public static void showDialog(final XComponent owner, final DetailPanelContext context, final DPSectionModel model) {
        final XWindow ownerWindow = owner.getXWindowOrNull();
        final ExecuteReportDialogCreator controller = new ExecuteReportDialogCreator(context, model);
        controller.loadSettings();
        OKCancelDialogBuilder.forOKCancel(context)
                .owner(ownerWindow)
                .title(UIText.DE("Bericht erzeugen"))
                .content(controller.formPanel)
                .onCommit(controller::runIfValid)
                .okayButtonText(UIText.DE("Erzeugen"))
                .create()
                .show();
    }

    private ExecuteReportDialogCreator(final DetailPanelContext context, final DPSectionModel model) {
        this.context = context;
        this.model = model;
        buildLayout();
    }

    /**
     * The checkboxes come from the stored config, but the file name always ends up as a fresh, not
     * yet existing default built from the model's name. Only the stored name's directory is kept.
     */
    private void loadSettings() {
        final IdentifiableView excelReportObject = ((ExcelReportingDPSectionModel) model).getCurrentExplorerNode();
        // The assertion runs only when assertions are enabled; otherwise a null node fails with a
        // NullPointerException on the next line.
        assert (excelReportObject != null);
        final long objectId = excelReportObject.getObjectID();

        final ExcelReportNodesUserConfig config = ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig())
                .getExcelReportNodesUserConfig();
        fileNameField.setText(config.getFileName(objectId));
        overwriteCheckBox.setSelected(config.isOverwriteFile(objectId));
        openFileCheckBox.setSelected(config.isOpenFile(objectId));
        // init file name with default if not present in config
        String unTrimmedFileName = fileNameField.getText();
        if (unTrimmedFileName == null || unTrimmedFileName.isEmpty()) {
            File f = createUniqueFile(
                    LisaFileSupport.getUserDefaultDirectory(),
                    (NameData) model.getValue("name"),
                    (String) model.getValue("fileNameExtensionOfExcelReport"));
            fileNameField.setText(f.getAbsolutePath());
        } else {
            // use a not yet existing default file name in the directory of the stored file
            File f = new File(unTrimmedFileName);
            File userDirectory = f.getParentFile();
            // The parent is null when the stored name has no directory part, and the directory may
            // no longer exist; both cases fall back to the user's default directory.
            if (userDirectory == null || !userDirectory.exists()) {
                userDirectory = LisaFileSupport.getUserDefaultDirectory();
            }
            File defaultFile = createUniqueFile(
                    userDirectory,
                    (NameData) model.getValue("name"),
                    (String) model.getValue("fileNameExtensionOfExcelReport"));
            fileNameField.setText(defaultFile.getAbsolutePath());
        }
    }

    /**
     * Values are collected first. Only a non-null result runs okayAction and then starts the
     * report download, in that order.
     */
    private void runIfValid(@NotNull Runnable okayAction) {
        Map<ExcelReportingPlaceholderKey, Object> phMap = collectPlaceholderValues();
        if (phMap != null) {
            okayAction.run();
            downloadReport(phMap);
        }
    }

    private void buildLayout() {
        // The chooser is opened on each button press and fills the field only when a file is
        // picked.
        selectFileButton.addActionListener(event -> showFileChooser());
        fileNameField.setMinimumSize(400, 0);

        formPanel.add(0, 0, targetLabel);
        formPanel.add(1, 0, fileNameField, FormPanel.HORIZONTAL_FILL);
        formPanel.add(2, 0, selectFileButton);
        formPanel.add(1, 1, overwriteCheckBox);
        formPanel.add(1, 2, openFileCheckBox);
        formPanel.addColToFillIfSpaceAvailable(1);
    }

    /**
     * The model's name is offered as the proposed file name, restricted to the report extension. A
     * cancelled chooser returns null and leaves the field as it was.
     */
    private void showFileChooser() {
        final String extension = (String) model.getValue("fileNameExtensionOfExcelReport");
        final File file = LisaFileSupport.displaySaveFileChooser(
                ((NameData) model.getValue("name")).toString(),
                new String[]{ extension }, UIText.DE("Datei speichern"), formPanel.getXWindow());
        if (file != null) {
            fileNameField.setText(file.getAbsolutePath());
        }
    }

    /**
     * Returns null, ending the run, when the field is empty (with a message), when
     * checkFileForWriting returns no file, when the current node is not an IdentifiableView (with
     * no message), or when a required placeholder has no value (with a message).
     */
    private Map<ExcelReportingPlaceholderKey, Object> collectPlaceholderValues() {
        String fileNameFieldText = fileNameField.getText();
        if (fileNameFieldText == null || fileNameFieldText.isEmpty()) {
            LNOptionPane.showErrorMessage(formPanel, UIText.DE("Bericht erstellen"), UIText.DE("Bitte wählen Sie eine Zieldatei aus!"));
            return null;
        }

        final String fileNameExtension = (String) model.get("fileNameExtensionOfExcelReport");
        final File selectedFile = new File(fileNameFieldText);
        // Passes whether replacing without asking is selected, and stores the result as the shared
        // targetFile.
        targetFile = LisaFileSupport.checkFileForWriting(selectedFile, fileNameExtension, formPanel.getXWindow(),
                overwriteCheckBox.isSelected(), true);
        if (targetFile == null) {
            return null;
        }

        final Object currentNode = context.getCurrentExplorerNode();
        if (!(currentNode instanceof IdentifiableView)) {
            return null;
        }

        final long nodeId = ((IdentifiableView) currentNode).getObjectID();
        final ExcelReportNodesUserConfig config = ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig())
                .getExcelReportNodesUserConfig();

        // The form settings are saved before the placeholder values are checked, so they are kept
        // even when a later check returns null.
        config.setFileName(nodeId, targetFile.getAbsolutePath());
        config.setOverwriteFile(nodeId, overwriteCheckBox.isSelected());
        config.setOpenFile(nodeId, openFileCheckBox.isSelected());

        final ExcelReportingPlaceholderMap placeholderMap = getPlaceholderMap();
        final List<ExcelReportingPlaceholderKey> placeholders = placeholderMap.getPlaceholders();
        final Map<ExcelReportingPlaceholderKey, Object> placeholderMapValues = new HashMap<>();

        // Values are read from the config per node and key. Null values of optional placeholders
        // are left out, so the map holds only non-null entries.
        for (final ExcelReportingPlaceholderKey phKey : placeholders) {
            final Object valueObj = config.getValue(nodeId, phKey);

            // check for missing selections
            if (isRequiredPlaceholder(placeholderMap, phKey) && valueObj == null) {
                LNOptionPane.showErrorMessage(formPanel,
                        UIText.DE("Bericht erstellen"),
                        UIText.textDE("Für den Parameter '%1' wurde noch kein Wert gewählt!")
                                .param("%1", Text.safeValueOf(phKey.toString()))
                                .build());
                return null;
            }

            // put only valid values
            if (valueObj != null) {
                placeholderMapValues.put(phKey, valueObj);
            }
        }
        return placeholderMapValues;
    }

    /**
     * A key with no constraint, or with any other constraint type, counts as optional.
     */
    private boolean isRequiredPlaceholder(@NotNull final ExcelReportingPlaceholderMap phMap, @NotNull final ExcelReportingPlaceholderKey phKey) {
        final ExcelReportingPlaceholderConstraint phConstraint = phMap.getConstraint(phKey);
        // only choosable period and special placeholders need a value chosen by the user
        return phConstraint instanceof ExcelReportingPlaceholderConstraint.ChoosablePeriod ||
                phConstraint instanceof ExcelReportingPlaceholderConstraint.Special;
    }

    private ExcelReportingPlaceholderMap getPlaceholderMap() {
        return (ExcelReportingPlaceholderMap) model.get("KEY_EXCEL_REPORTING_PLACEHOLDER_MAP");
    }

    /**
     * The shell launch runs on the thread pool rather than on the calling thread. A launch failure
     * is reported with a message saying the report was created but could not be opened.
     */
    private void openReportIfRequested() {
        if (targetFile != null && openFileCheckBox.isSelected()) {
            final Runnable openFileRunnable = () -> {
                try {
                    PlatformUtil.getInstance().execViaShell(targetFile);
                } catch (NotSupportedException | FileExecutionException e) {
                    LNOptionPane.showErrorMessage(formPanel,
                            UIText.DE("Bericht erzeugen"),
                            UITextBlock.textDE("Der Bericht wurde erfolgreich erzeugt.\nBeim Öffnen des Berichtes ist jedoch folgender Fehler aufgetreten:\n%1")
                                    .param("%1", LNException.getMessageDataFrom(e))
                                    .build());
                }
            };
            ThreadPool.getInstance().schedule(openFileRunnable);
        }
    }

    /**
     * Two steps: the server creates the report and returns a name for the download, then that file
     * is copied to targetFile. A server error is shown and ends the run. A failed download is
     * shown and the report is not opened.
     */
    private void downloadReport(final Map<ExcelReportingPlaceholderKey, Object> selectedPhValues) {
        String downloadFile;
        try {
            final ExcelReportingPlaceholderMap placeholderMap = getPlaceholderMap();
            // The same controller is given to the servlet call and to the please-wait dialog, so
            // aborting from that dialog can cancel the request.
            final ServletRequestAbortController abortController = new ServletRequestAbortController(context);

            // The lambda runs only when the wait dialog executes it. It then reads the current
            // node's ID and throws NullPointerException if no node is selected.
            final ServerAccessCall<String> serverAccess = () -> ServletAccess.get(ExcelReportServlet.class, abortController)
                    .readCreateAndDownloadReport(
                            Objects.requireNonNull(((ExcelReportingDPSectionModel) model).getCurrentExplorerNode()).getObjectID(),
                            placeholderMap, selectedPhValues);

            downloadFile = ServerAccessUIUtil.executeAbortableServerAccessDisplayingPleaseWaitDialog(context,
                    UIText.DE("Der Bericht wird erzeugt..."), serverAccess, abortController);
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(context, e);
            return;
        }
        try {
            // Copies the server file named by the first step into targetFile and waits until the
            // copy is finished.
            getSarahAccessBridge().getFileDownloadService().downloadFromServerSynchronously(context, downloadFile, targetFile, false);
        } catch (IOException e) {
            // download failed, so the report is not opened
            LNOptionPane.showErrorMessage(formPanel,
                    UIText.DE("Bericht erzeugen"),
                    UIText.DE("Der Bericht konnte nicht in die Zieldatei geschrieben werden."));
            return;
        }
        openReportIfRequested();
    }

    /**
     * Tries name.ext first, then appends 1, 2 and so on directly to the name. For example, with
     * "Sales" and "xlsx", if Sales.xlsx and Sales1.xlsx both exist, the result is Sales2.xlsx.
     * Existence is checked only at the time of the call.
     */
    private File createUniqueFile(File targetDirectory, NameData name, String extension) {
        String enhancedName = FileSupport.enhanceFileName(name.translateToName().stringValue());
        File result = new File(targetDirectory, enhancedName + "." + extension);
        int counter = 1;
        while (result.exists()) {
            result = new File(targetDirectory, enhancedName + counter + "." + extension);
            counter++;
        }
        return result;
    }

    /**
     * Gets the bridge singleton inside doPrivileged, so under a security manager the call runs
     * with this class's own permissions.
     */
    private static SarahAccessBridge getSarahAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

}
