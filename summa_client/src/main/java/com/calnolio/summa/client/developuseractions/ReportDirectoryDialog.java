/*
 * Asks for a target folder in an OK/Cancel dialog and returns the chosen folder together with
 * whether the dialog was cancelled. A commit hook lets OK complete only when a folder is set, and
 * shows an error message otherwise. Both the editor's file and the cancel flag are read right
 * after show() returns.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNFileNameEditor;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.awt.Dimension;
import java.io.File;

import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;

class ReportDirectoryDialog {

    private final LNPanel panel = new LNPanel();
    private final LNFileNameEditor directoryEditor = LNFileNameEditor.createDirectoryNameEditorEmbedded(Text.valueOf("Ziel"), Text.valueOf("Ordner wählen"));
    private final UIContext uiContext;


    /**
     * Callers should check isCanceled first. On cancel, the directory is whatever the editor held
     * at that moment, which may be null.
     */
    static ReportDirectorySelection showDialog(UIContext uiContext) {
        ReportDirectoryDialog reportDirectoryDialog = new ReportDirectoryDialog(uiContext);
        XDialog dialog = DialogBuilder.forOKCancel(uiContext)
                .owner(uiContext.getXWindow())
                .title(Text.valueOf("Configure dimensions for automatic tests report"))
                .content(reportDirectoryDialog.panel)
                .onCommit(reportDirectoryDialog::runIfValid)
                .create();
        dialog.show();
        return new ReportDirectorySelection(reportDirectoryDialog.directoryEditor.getFile(), dialog.isCanceled());
    }

    private ReportDirectoryDialog(UIContext uiContext) {
        this.uiContext = uiContext;
        // Fixes the preferred width at 400 and keeps the editor's own preferred height.
        directoryEditor.setPreferredSize(new Dimension(400, directoryEditor.getPreferredSize().height));

        FormLayout layout = FormLayout.createEmbeddedDefault(panel);

        // Column 0 holds the caption and column 1 holds the editor, which fills horizontally.
        layout.add(0, 0, LNLabel.createCaption(Text.valueOf("Zielordner")));
        layout.add(1, 0, directoryEditor, FormLayout.HORIZONTAL_FILL);

        // Column 1 and row 1 take any spare space. Nothing is placed in row 1, so extra height
        // ends up below the form.
        layout.addColumnToFillIfSpaceAvailable(1);
        layout.addRowToFillIfSpaceAvailable(1);
    }

    private void runIfValid(Runnable postCondition) {
        if (isTargetDirectorySelected()) {
            postCondition.run();
        }
    }

    private boolean isTargetDirectorySelected() {
        // Only a null file is rejected here; the chosen path is not checked for existence.
        if (directoryEditor.getFile() == null) {
            LNOptionPane.showErrorMessage(
                    panel.getXWindow(),
                    Text.NIL,
                    UITextBlock.DE("Es ist kein Zielverzeichnis ausgewählt!\nBitte wählen Sie ein Zielverzeichnis aus."));
            return false;
        }
        return true;
    }

    /**
     * Immutable pair of the editor's file and the dialog's cancel flag, built only by showDialog.
     */
    static final class ReportDirectorySelection {

        private final File directory;
        private final boolean canceled;

        private ReportDirectorySelection(File directory, boolean canceled) {
            this.directory = directory;
            this.canceled = canceled;
        }

        File getDirectory() {
            return directory;
        }

        boolean isCanceled() {
            return canceled;
        }
    }
}
