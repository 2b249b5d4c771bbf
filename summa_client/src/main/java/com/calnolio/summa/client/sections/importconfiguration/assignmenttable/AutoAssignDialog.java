/*
 * Runs an AutoAssignPanel in an OK/Cancel dialog whose height is capped at two thirds of the
 * screen. Pressing OK calls applyAssignments and then closes. AutoAssignPanel defines what each
 * assignment mode supplies: button text, headline, readiness, and an init step that
 * initWithProgress runs behind a please-wait dialog. AutoAssignCallback is what a panel uses to
 * report assignments, record undo actions, validate targets and look up targets by key type.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.summa.shared.container.AssignmentTableContainer;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Collection;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;

final class AutoAssignDialog {
    private final AutoAssignDialog.AutoAssignPanel panel;

    private final FormPanel formPanel = new FormPanel();

    /**
     * Returns true when the user canceled, not when assignments were applied.
     */
    static boolean showAutoAssignDialog(UIContext context, AutoAssignDialog.AutoAssignPanel panel) {
        AutoAssignDialog autoAssignDialog = new AutoAssignDialog(context, panel);
        XOKCancelDialog dialog = ((OKCancelDialogBuilder) ((OKCancelDialogBuilder) ((OKCancelDialogBuilder) ((OKCancelDialogBuilder) DialogBuilder.forOKCancel(context)
                .owner(context)).content(autoAssignDialog.formPanel)).title((Data) UIText.DE("Automatisch zuordnen")))
                .okayButtonText(autoAssignDialog.panel.getOkButtonText()).onCommit(autoAssignDialog::commitAndRun))
                .create();
        dialog.show();
        return dialog.isCanceled();
    }

    private AutoAssignDialog(UIContext context, AutoAssignDialog.AutoAssignPanel panel) {
        this.panel = panel;
        buildLayout();
    }

    private void commitAndRun(Runnable disposer) {
        // Assignments are applied before the dialog closes, and nothing here can keep it open.
        this.panel.applyAssignments();
        disposer.run();
    }

    private void buildLayout() {
        this.formPanel.add(0, 0, this.panel, FormPanel.BOTH_FILL);
        this.formPanel.addColToFillIfSpaceAvailable(0);
        this.formPanel.addRowToFillIfSpaceAvailable(0);
        final Dimension maxSize = this.formPanel.getMaximumSize();
        // At most two thirds of the screen height
        maxSize.height = (Toolkit.getDefaultToolkit().getScreenSize()).height * 2 / 3;
        this.formPanel.setMaximumSize(maxSize);
    }

    static abstract class AutoAssignPanel extends InnerFormPanel {
        abstract void applyAssignments();

        @NotNull
        abstract Data getOkButtonText();

        @NotNull
        abstract Data getHeadline();

        abstract boolean isReadyToApply();

        protected abstract boolean doInit(DetailPanelContext context, AutoAssignDialog.AutoAssignCallback callback, Collection<AssignmentTableContainer.Assignment> items);

        /**
         * The one-element array lets the lambda pass doInit's result back out; false is returned
         * if doInit never set it.
         */
        final boolean initWithProgress(DetailPanelContext context, AutoAssignDialog.AutoAssignCallback callback, Collection<AssignmentTableContainer.Assignment> items) {
            boolean[] success = new boolean[1];
            Runnable action = () -> success[0] = doInit(context, callback, items);
            PleaseWaitFactory.showDialog(context, (Data) UIText.DE("Die automatische Zuordnung wird initialisiert..."), action, null);
            return success[0];
        }
    }

    static interface AutoAssignCallback {
        void assignmentComplete(String key, IdentifiableView targetNode);

        void addUndoAction(AssignmentUndo undoAction);

        IdentifiableView validateTargetNode(IdentifiableView targetNode, boolean interactive);

        Map<String, IdentifiableView> buildKeyToTargetNodeMap(byte keyType);

        AutoAssignmentMessage getAutoAssignType();
    }
}
