/*
 * Lets the user pick one or more help topics in a list editor inside an OK/Cancel dialog and
 * returns the picked list together with the cancel flag. showDialog creates the instance, whose
 * constructor lays out the form, then hands its form panel and the commit guard to the dialog
 * builder. The editor model is the single store of the selection: both the commit guard and the
 * returned result read it.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.util.List;
import java.util.Optional;

import ln.base_data.i18n.UIText;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.GenericResult;

final class HelpTopicSelectionDialog {

    private final UIContext uiContext;
    private final HelpTopicSelectionEditorModel helpTopicListModel = new HelpTopicSelectionEditorModel();
    private final FormPanel formPanel = new FormPanel();

    /**
     * The result is built from the model after show returns, so the list is handed back whether or
     * not the user canceled; callers must check the cancel flag before using it.
     */
    static GenericResult<List<IdentifiableView>> showDialog(UIContext uiContext) {
        HelpTopicSelectionDialog dialog = new HelpTopicSelectionDialog(uiContext);
        XOKCancelDialog xDialog = DialogBuilder.forOKCancel(uiContext).owner(uiContext).content(dialog.formPanel)
                .onCommit(dialog::commitIfNotEmpty).create();

        xDialog.show();
        return new GenericResult<>(xDialog.isCanceled(), dialog.getSelectedTopics());
    }

    private HelpTopicSelectionDialog(UIContext uiContext) {
        this.uiContext = uiContext;
        buildLayout();
    }

    /**
     * The dialog passes in the action that performs the commit; it is only run when at least one
     * topic is in the list, otherwise an error message is shown instead and commit is not invoked.
     */
    private void commitIfNotEmpty(Runnable commit) {

        if (getSelectedTopics().isEmpty()) {
            LNOptionPane.showErrorMessage(uiContext.getUiContainer(),
                                          UIText.DE("Hilfebereiche einlesen"),
                                          UIText.DE("Bitte wählen Sie mindestens einen Hilfbereich aus der eingelesen " +
                                                            "werden soll!"));
        }
        else {
            commit.run();
        }
    }

    private List<IdentifiableView> getSelectedTopics() {
        return helpTopicListModel.getList();
    }

    private void buildLayout() {
        formPanel.setTitle(UIText.DE("Hilfebereiche"));

        FormLayout formLayout = formPanel.getFormLayout();

        ListEditor editor = new ListEditor(helpTopicListModel);
        // Each change reported by the editor re-packs the surrounding dialog so its size follows
        // the length of the list.
        editor.addListViewModelEditorListener(this::packDialog);
        formLayout.add(0, 0, editor, FormAlignment.BOTH_FILL);
        formLayout.addColumnToFillIfSpaceAvailable(0);
        formLayout.addRowToFillIfSpaceAvailable(0);
    }

    private void packDialog() {
        // Before the panel sits inside a dialog the ancestor lookup yields null, which the
        // Optional turns into a no-op.
        Optional.ofNullable(LNSwingUtilities.getXDialogAncestorOrNull(formPanel)).ifPresent(XWindow::pack);
    }

}
