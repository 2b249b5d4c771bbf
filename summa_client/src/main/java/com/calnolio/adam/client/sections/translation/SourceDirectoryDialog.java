/*
 * Asks the user for a local source directory, a version string and the branch, picked as a release
 * key, in an OK/Cancel dialog and returns them as one result. showDialog builds the instance,
 * installs commitIfValid as the commit guard and, after show returns, reads the three values back
 * from the widgets. The guard runs validateInput, so a commit goes through only when all three are
 * present; otherwise the first error is shown over the dialog.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNFileNameEditor;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.awt.Dimension;
import java.io.File;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;

final class SourceDirectoryDialog {

    private final LNPanel panel = new LNPanel();
    private final ReleaseSelectionPanel branchPanel = new ReleaseSelectionPanel();
    private final LNFileNameEditor directoryEditor =
            LNFileNameEditor.createDirectoryNameEditor(UIText.DE("Source-Verzeichnis"), Text.NIL);
    private final StringField versionField = new StringField();

    /**
     * The values are read even when the user cancels, so a canceled result may carry null or empty
     * fields.
     */
    @NotNull
    static SourceDirectoryDialogResult showDialog(@NotNull UIContext ctx, @NotNull Data title) {

        UIContainer container = ctx.getUiContainer();
        SourceDirectoryDialog dialog = new SourceDirectoryDialog();

        XOKCancelDialog xDialog = DialogBuilder.forOKCancel(ctx).owner(container.getXWindowOrNull()).title(title)
                .content(dialog.panel).onCommit(dialog::commitIfValid).create();
        xDialog.show();

        String branch = dialog.getBranchName();
        String version = dialog.getVersion();
        File directory = dialog.getDirectory();

        return new SourceDirectoryDialogResult(xDialog.isCanceled(), branch, version, directory);
    }

    private SourceDirectoryDialog() {
        buildLayout();
    }

    /**
     * The passed action performs the commit and is run only when validation returns a NIL message.
     */
    private void commitIfValid(Runnable commit) {
        Data errorMessage = validateInput();

        if (errorMessage.isNIL()) {
            commit.run();
        }
        else {
            LNOptionPane.showErrorMessage(LNSwingUtilities.getXDialogAncestor(panel), Text.NIL, errorMessage);
        }
    }

    /**
     * Checks run in the order directory, branch, version, and the first failure wins: with a
     * directory chosen, no branch selected and an empty version, only the branch message is
     * returned. UIText.NIL signals that all checks passed.
     */
    private Data validateInput() {
        if (getDirectory() == null) {
            return UIText.DE("Bitte wählen Sie das Source-Verzeichnis!");
        }
        if (getBranchName() == null) {
            return UIText.DE("Bitte geben Sie an, welcher Branch im Source-Verzeichnis enthalten ist!");
        }
        if (getVersion().isEmpty()) {
            return UIText.DE("Bitte wählen Sie eine Version!");
        }
        return UIText.NIL;
    }

    private String getBranchName() {
        return branchPanel.getSelectedReleaseKey();
    }

    private String getVersion() {
        return versionField.getStringValue();
    }

    private File getDirectory() {
        return directoryEditor.getFile();
    }

    private void buildLayout() {
        // Gives the directory editor a minimum width of 600 pixels; the zero height puts no limit
        // on its minimum height.
        directoryEditor.setMinimumSize(new Dimension(600, 0));

        panel.setBackground(LookAndFeel.COLOR_APPLICATION_BACKGROUND_BLUE);
        VerticalFormFlowLayout flowLayout = VerticalFormFlowLayout.createEmbeddedDefault(panel);

        FormPanel versionPanel = new FormPanel(UIText.DE("Version"), true);
        versionPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Version:")));
        versionPanel.add(1, 0, versionField, FormAlignment.HORIZONTAL_FILL);
        // Column 1, which holds the version field, takes any extra width.
        versionPanel.addColToFillIfSpaceAvailable(1);

        flowLayout.addRow(directoryEditor);
        flowLayout.addFillableRow(versionPanel);
        flowLayout.addFillableRow(branchPanel);
    }

    /**
     * Immutable holder for the dialog outcome; its private constructor means only showDialog
     * creates it.
     */
    static final class SourceDirectoryDialogResult extends DialogResult {

        private final String branchName;
        private final String version;
        private final File directory;

        private SourceDirectoryDialogResult(boolean canceled, String branchName, String version, File directory) {
            super(canceled);
            this.branchName = branchName;
            this.version = version;
            this.directory = directory;
        }

        String getBranchName() {
            return branchName;
        }

        String getVersion() {
            return version;
        }

        File getDirectory() {
            return directory;
        }

    }
}
