/*
 * Developer action that compares two Excel files through a server-side breakdown analysis and
 * shows the resulting table. Executing it opens BreakDownDiffDialog, whose two chooser buttons
 * write file paths into two labels. The start button reads those labels and sends both paths to
 * DevelopActionsServlet under a please-wait dialog. It then loads the returned report into the
 * viewer. The labels are the only state kept between picking files and calculating.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.event.ActionEvent;
import java.io.File;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;

public class BreakDownDiffUserAction extends ClientUserAction{
    public BreakDownDiffUserAction(UIContext uiContext) {
        super(uiContext, Text.valueOf("Breakdown Analyse"));
    }

    @Override
    protected void doExecute(ActionEvent actionEvent) {
        BreakDownDiffDialog.showDialog(this.getUIContext(), this.getName());
    }

    /**
     * One instance exists per opened dialog and is reached only through its button listeners.
     */
    private final static class BreakDownDiffDialog {
        private final static int minimumWidth = 1250;
        private final static int minimumHeight = 800;

        private final FormPanel formPanel = new FormPanel(true);
        private final UIContext uiContext;

        /**
         * Path labels start as a single space rather than empty, so calculate detects an unpicked
         * file by trimming the display string.
         */
        private final LNLabel firstFileLabel = LNLabel.createCaption(Text.valueOf(" "));
        private final LNButton selectFirstFileButton = LNButton.createButton(Text.valueOf("Datei 1 auswählen"), Symbol.NIL, true);
        private final LNLabel secondFileLabel = LNLabel.createCaption(Text.valueOf(" "));
        private final LNButton selectSecondFileButton = LNButton.createButton(Text.valueOf("Datei 2 auswählen"), Symbol.NIL, true);
        private final LNButton startButton = LNButton.createButton(Text.valueOf("Berechnung starten"), Symbol.NIL, true);

        private final SimpleTableReportViewer resultViewer = new SimpleTableReportViewer();

        private static void showDialog(UIContext uiContext, @NotNull Data dialogTitle) {
            BreakDownDiffDialog creator = new BreakDownDiffDialog(uiContext);
            // Only OK stays visible and its result is not read, so all work happens through the
            // start button while the dialog is open.
            DialogBuilder.forOKCancel(uiContext).title(dialogTitle).owner(uiContext).content(creator.formPanel).minimumSize(minimumWidth, minimumHeight).cancelButtonHidden().create().show();
        }

        private BreakDownDiffDialog(@NotNull UIContext uiContext) {
            this.uiContext = uiContext;
            // Each chooser button writes into its own label, which later supplies that file's path
            // to calculate.
            selectFirstFileButton.addActionListener(event -> chooseFile(this.firstFileLabel));
            selectSecondFileButton.addActionListener(event -> chooseFile(this.secondFileLabel));
            startButton.addActionListener(event -> calculate());


            formPanel.add(0, 0, startButton, FormLayout.WEST);

            formPanel.add(1, 0, selectFirstFileButton, FormLayout.WEST);
            formPanel.add(2, 0, 3, 1, firstFileLabel, FormLayout.WEST);

            formPanel.add(1, 1, selectSecondFileButton, FormLayout.WEST);
            formPanel.add(2, 1, 3, 1, secondFileLabel, FormLayout.WEST);

            // The result viewer fills its cell. It is registered, together with the first label's
            // column, to absorb spare space when the dialog grows.
            formPanel.add(0, 2, 3, 1, resultViewer, FormLayout.BOTH_FILL);
            formPanel.addRowToFillIfSpaceAvailable(resultViewer);
            formPanel.addColToFillIfSpaceAvailable(firstFileLabel);


        }

        private void chooseFile(LNLabel labelToSet) {
            // Only xlsx and xls files are offered, and the chooser is owned by the window of the
            // UI context's container.
            final File chooserFile = LisaFileSupport.displayOpenFileChooser(new String[]{"xlsx", "xls"}, -1, UIText.DE("Datei auswählen"), uiContext.getUiContainer().getXWindow());

            // A cancelled chooser (null) or a path that is not a regular file leaves the label
            // unchanged, so an earlier pick stays in effect.
            if (chooserFile == null || !chooserFile.isFile()) {
                return;
            } else {
                labelToSet.setText(Text.safeValueOf(chooserFile.getAbsolutePath()));
            }

        }

        private void calculate() {
            try {
                // Both labels must hold a non-blank path. For example, picking only file 1 leaves
                // label 2 as a single space, which trims to empty and shows the error without any
                // server call.
                if (DisplayDataFormatContextManager.toDisplayString(firstFileLabel.getTextAsData()).trim().isEmpty() || DisplayDataFormatContextManager.toDisplayString(secondFileLabel.getTextAsData()).trim().isEmpty()) {
                    LNOptionPane.showErrorMessage(uiContext.getUiContainer(), UIText.DE("Fehler"), Text.valueOf("Bitte wählen Sie die Dateien 1 und 2 aus!"));
                    return;
                }

                // Only the absolute path strings shown in the labels are sent, not the file
                // contents.
                ServerAccessCall<SimpleTableReport> call = () -> ((DevelopActionsServlet) ServletAccess.get(DevelopActionsServlet.class)).readAnalysisOfBreakDowns(DisplayDataFormatContextManager.toDisplayString(firstFileLabel.getTextAsData()), DisplayDataFormatContextManager.toDisplayString(secondFileLabel.getTextAsData()));
                SimpleTableReport result = ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(UIController.getInstance().getCurrentUIContainer().getUIContext(), Text.valueOf("Berechnung wird durchgeführt..."), call);

                resultViewer.setSimpleTable(result, true);

                // Sorting by column index 6 is skipped for zero or one row, and refresh redraws in
                // either case.
                if (result.getRowCount() > 1) {
                    resultViewer.sort(6, true);
                }

                resultViewer.refresh();
            } catch (ServerAccessException e) {
                // After the server's message is shown, the exception is rethrown unchecked and
                // leaves the start button's listener.
                LNOptionPane.showErrorMessage(uiContext.getUiContainer(), UIText.DE("Fehler"), e.getMessageData());
                throw new RuntimeException(e);
            }
        }
    }
}
