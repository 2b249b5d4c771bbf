/*
 * Collects a free-text reason in an OK/Cancel dialog and returns it with the cancel flag.
 * showUnlockDialog builds one instance, whose constructor lays out the form. It wires validateThen
 * as the commit hook and onShow as the show hook, then shows the dialog. Once show() returns, it
 * reads the reason from the same instance. OK only goes through once the trimmed reason is
 * non-empty.
 */
package com.calnolio.summa.client.sections.audittrail;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.ScrollStringArea;
import com.calnolio.lisa.widgets.layout.FormAlignment;

import java.awt.Dimension;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * Provides an unlock dialog for the SUMMA Audit Trail.
 */
final class AuditTrailUnlockDialog {

    /**
     * Multi-line input for the reason, read back through getReason after the dialog closes.
     */
    private final ScrollStringArea reasonArea = new ScrollStringArea();
    private final FormPanel formPanel = new FormPanel(true);
    /**
     * Used both as the dialog title and as the title of the empty-reason message box.
     */
    private final Data title = UIText.DE("Sperre des Audit Trails aufheben");


    /**
     * Shows an unlock dialog to unlock the SUMMA AuditTrail.
     * @param uiContext the {@link UIContext} in which to show the dialog
     * @return the {@link ResultMap} to determine if the dialog has been canceled and to retrieve the reason
     *          for unlocking the SUMMA AuditTrail
     */
    static ResultMap<String> showUnlockDialog(UIContext uiContext) {
        AuditTrailUnlockDialog unlockDialog = new AuditTrailUnlockDialog();
        // The commit hook decides whether OK proceeds: only validateThen calling its Runnable lets
        // the commit continue.
        XOKCancelDialog dialog = ((OKCancelDialogBuilder) DialogBuilder.forOKCancel(uiContext))
                .owner(uiContext)
                .content(unlockDialog.formPanel)
                .title(unlockDialog.title)
                .onCommit(unlockDialog::validateThen)
                .onShow(unlockDialog::onShow)
                .create();
        dialog.show();
        // The reason is stored even when the dialog was canceled, so callers must check the cancel
        // flag before using it.
        ResultMap<String> results = new ResultMap<>(dialog.isCanceled());
        results.set("reason", unlockDialog.getReason());

        return results;
    }


    /**
     * Focus is requested before the builder's continuation runs, so typing can start without
     * clicking into the area.
     */
    private void onShow(@NotNull Runnable runnable) {
        reasonArea.requestFocus();
        runnable.run();
    }


    private AuditTrailUnlockDialog() {
        buildUi();
    }


    private void buildUi() {
        reasonArea.setFont(LookAndFeel.FONT_STANDARD);
        formPanel.add(0, 0, new MultiLineLabel(UIText.DE("Bitte geben Sie den Grund für die Aufhebung der Sperre des Audit Trails an:")), FormAlignment.HORIZONTAL_FILL);
        formPanel.add(0, 1, reasonArea, FormAlignment.BOTH_FILL);
        formPanel.add(0, 2, new MultiLineLabel(UIText.DE("Der Grund sowie der Zeitpunkt der Aufhebung der Sperre werden im Änderungsprotokoll protokolliert.")), FormAlignment.HORIZONTAL_FILL);
        formPanel.addColToFillIfSpaceAvailable(0);
        formPanel.addRowToFillIfSpaceAvailable(1);
        Dimension dimension = formPanel.getPreferredSize();
        // Enforces a floor of 500 by 300 while keeping any larger computed size; a preferred size
        // of 420 by 350 becomes 500 by 350.
        dimension.width = Math.max(500, dimension.width);
        dimension.height = Math.max(300, dimension.height);
        formPanel.setPreferredSize(dimension);
    }


    private void validateThen(Runnable afterValidation) {
        // Checked on the trimmed text, so input of only spaces and blank lines, for example "
        // \n\n", counts as empty: the message appears and the dialog stays open.
        if (getReason().isEmpty()) {
            LNOptionPane.showInformationMessage(formPanel, title, UIText.DE("Bitte geben Sie einen Grund an!"));
            reasonArea.requestFocus();
        } else {
            afterValidation.run();
        }
    }


    private String getReason() {
        // The same normalisation feeds both validation and the returned value, so what passes the
        // check is exactly what the caller gets.
        return StringUtil.trimAndRemoveLastEmptyLines(reasonArea.getText());
    }

}
