/*
 * Lets the user choose where an export goes, either as one target file or as a directory, and
 * returns that choice in a Result. The constructor builds the file name editor for the chosen mode
 * and fills in the last export directory in directory mode. show opens an OK/Cancel dialog whose
 * commit handler validates the input, records the outcome in instance fields and closes the dialog
 * only on success; the Result is then built from those fields. Each successful commit also stores
 * the chosen directory in the user view config for later dialogs.
 */
package com.calnolio.summa.client.program;

import com.calnolio.base.string.Name;
import com.calnolio.fi_report.export.ExportType;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.LNFileNameEditor;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.ClarkUserViewConfig;

import java.awt.Color;
import java.io.File;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_data.ColorStore;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;

/**
 * An export dialog that provides either a single file input field or a directory input field.
 */
public final class AssistantReportExportDialog {

    public static final UIText EXPORT_TO_EXCEL_LABEL = UIText.DE("Nach MS Excel exportieren");

    private final UIText title;
    private final boolean directoryMode;
    private final ExportType exportType;
    private final LNFileNameEditor fileNameEditor;
    private final LNPanel contentPanel;

    // the following two variables store the outcome of a dialog call
    private File outputFile;
    /**
     * Null in directory mode; in file mode, the checked file's name without its directory.
     */
    private Name outputName;

    /**
     * Creates an instance with an input field that points to a single file.
     *
     * @param title           the title for the dialog
     * @param suggestedOutput a suggested file name
     */
    public static AssistantReportExportDialog ofSaveFileMode(@NotNull ExportType exportType, @NotNull UIText title, String suggestedOutput) {
        return new AssistantReportExportDialog(exportType, title, false, suggestedOutput);
    }

    /**
     * Creates an instance with an input field that points to a directory.
     *
     * @param title  the title for the dialog
     */
    public static AssistantReportExportDialog ofSaveDirectoryMode(@NotNull ExportType exportType, @NotNull UIText title) {
        return new AssistantReportExportDialog(exportType, title, true, null);
    }

    private AssistantReportExportDialog(ExportType exportType,  UIText title, boolean directoryMode, String suggestedOutput) {
        this.exportType = exportType;
        this.title = title;
        this.directoryMode = directoryMode;

        contentPanel = new LNPanel();
        contentPanel.setBackground(new Color(ColorStore.ALICE_BLUE.getRGB()));

        UIText label = UIText.DE("Ziel");
        fileNameEditor = directoryMode
                ? LNFileNameEditor.createDirectoryNameEditor((Data) label, (Data) UIText.DE("Verzeichnis wählen"))
                : LNFileNameEditor.createSaveFileNameEditor((Data) label, (Data) UIText.DE("Datei speichern"), new String[]{ exportType.getFileExtension() }, suggestedOutput + "." + exportType.getFileExtension());
        if (directoryMode) {
            ClarkUserViewConfig cfg = (ClarkUserViewConfig) UIController.getInstance().getUserViewConfig();
            String str = cfg.getExcelReportExportDirectory();
            // Starts from the directory stored by the last successful commit.
            fileNameEditor.setFileName(str);
        }
        VerticalFormFlowLayout.createEmbeddedDefault(contentPanel).addRow(fileNameEditor);
    }

    /**
     * Displays the dialog
     *
     * @param ctx the context rendering the dialog
     * @return the dialog result with the cancel state and the chosen output
     */
    public @NotNull Result show(@NotNull UIContext ctx) {
        XOKCancelDialog dialog = DialogBuilder.forOKCancel(ctx)
                .owner(ctx.getXWindow())
                .title((Data) title)
                .content(contentPanel)
                .onCommit(closeDialog -> commitSelection(ctx, closeDialog))
                .create();

        dialog.show();

        // These values come only from commitSelection; a canceled dialog keeps whatever an earlier
        // commit on this instance left, or null if there was none.
        return new Result(dialog.isCanceled(), outputFile, outputName);
    }

    private void commitSelection(UIContext ctx, Runnable closeDialog) {
        File file = fileNameEditor.getFile();
        // An empty editor shows an error matching the mode and leaves the dialog open.
        if (file == null) {
            LNOptionPane.showErrorMessage(LNSwingUtilities.getXDialogAncestor(contentPanel),
                    (Data) title,
                    (Data) (directoryMode ? UIText.DE("Bitte wählen Sie ein Verzeichnis!") : UIText.DE("Bitte geben Sie eine Datei an!")));
        } else {
            // In directory mode, no extension is enforced and the choice counts as made through
            // the chooser; in file mode, the extension is enforced, and the fourth argument is
            // true only when the name was picked in the chooser.
            File checkedFile = LisaFileSupport.checkFileForWriting(
                    file,
                    directoryMode ? null : exportType.getFileExtension(),
                    ctx.getXWindow(),
                    directoryMode || fileNameEditor.fileNameChosenByFileChooser(),
                    !directoryMode);
            // A null result keeps the dialog open with nothing recorded.
            if (checkedFile != null) {
                outputName = directoryMode ? null : Name.of(checkedFile.getName());
                // In file mode the file is split, e.g. a checked file out/q1 gives directory out
                // and name q1; in directory mode the directory itself is kept.
                outputFile = directoryMode ? checkedFile : checkedFile.getParentFile();

                ClarkUserViewConfig cfg = (ClarkUserViewConfig) UIController.getInstance().getUserViewConfig();
                // Both modes store a directory, which the constructor reads back in directory
                // mode.
                cfg.setExcelReportExportDirectory(outputFile.getAbsolutePath());
                closeDialog.run();
            }
        }
    }

    public static final class Result extends DialogResult {

        /**
         * Holds a directory in both modes; in file mode it is the parent of the chosen file.
         */
        private final File outputDirectory;
        private final Name outputName;

        private Result(boolean canceled, File outputDirectory, Name outputName) {
            super(canceled);
            this.outputDirectory = outputDirectory;
            this.outputName = outputName;
        }

        public File getOutputDirectory() {
            return outputDirectory;
        }

        /**
         * Empty in directory mode or when nothing was committed.
         */
        @NotNull Optional<Name> findOutputName() {
            return Optional.ofNullable(outputName);
        }
    }
}
