/*
 * Handles the user action that creates a root employee form under the current parent node. A modal
 * dialog asks for a name, an employee, an evaluation profile (position) and an optional
 * predecessor form. Its commit is blocked until an employee and a position are chosen. The dialog
 * result reads the selected object IDs from the content, and doExecute passes them, with the
 * parent node ID, to AdamMiscServlet.createRootEmployeeForm. Server errors are shown to the user.
 */
package com.calnolio.adam.client.sections.employee;

import com.calnolio.adam.shared.communication.datamodel.EmployeeFormDataModelGenerator;
import com.calnolio.adam.shared.communication.datamodel.EmployeePositionDataModelGenerator;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementDialogContent;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.client.user.UserSelectionField;
import com.calnolio.sarah.client.user.UserSelectionFieldConfig;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.ListDataModel;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;

public class CreateRootEmployeeFormUserAction extends AbstractCreateNodeUserAction {

    public CreateRootEmployeeFormUserAction(final UIContext context, final NodeCreationConfig creationConfig) {
        super(context, creationConfig);
    }

    @Override
    protected void doExecute(ActionEvent e) {
        EmployeeFormDialogResult result = EmployeeFormDialogContent.showDialog(getUIContext(), getName(), getSymbol());
        // The IDs in the result are only meaningful when the dialog was not cancelled; in that
        // case they hold placeholders.
        if (!result.wasDialogCanceled()) {
            try {
                final long employeeID = result.userId;
                final long positionID = result.positionId;
                final Long predecessorID = result.predecessorId;
                // The new form is created in the parent node's folder, identified by its object
                // ID.
                final long folderID = getParentNode().getObjectID();

                final Name newElementName = result.name;
                final AdamMiscServlet adamMiscServlet = ServletAccess.get(AdamMiscServlet.class);
                // predecessorID is null when no predecessor form was chosen.
                adamMiscServlet.createRootEmployeeForm(newElementName, folderID, employeeID, positionID, predecessorID);
            } catch (ServerAccessException ex) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
            }
        }
    }


    /**
     * Captures the dialog outcome once, when the dialog closes, so doExecute no longer needs the
     * dialog content.
     */
    private static final class EmployeeFormDialogResult extends DialogResult {

        private final long userId;
        private final long positionId;
        private final Long predecessorId;
        private final Name name;

        private EmployeeFormDialogResult(
                final boolean userIsCanceled,
                @NotNull final Name name,
                @NotNull final EmployeeFormDialogContent content) {
            super(userIsCanceled);
            this.name = name;
            // A cancelled dialog stores -1 for both IDs and a null predecessor, and leaves the
            // selections unread.
            if (userIsCanceled) {
                this.userId = -1;
                this.positionId = -1;
                this.predecessorId = null;
            } else {
                // The user and position are dereferenced here without a check. This relies on
                // onCommit having refused to commit until both were selected.
                this.userId = content.getSelectedUser().getObjectID();
                this.positionId = content.getSelectedPosition().getObjectID();
                // The predecessor is optional, so its ID becomes null when nothing is selected.
                this.predecessorId = content.getSelectedPredecessor() != null ? content.getSelectedPredecessor().getObjectID() : null;
            }

        }
    }


    private static final class EmployeeFormDialogContent extends AbstractNewElementDialogContent {

        private final UserSelectionField userField = new UserSelectionField();
        private final ListSelectionField positionField;
        private final ListSelectionField predecessorField;


        /**
         * Blocks in dialog.show() and then builds the result from the cancel state, the entered
         * name and the content's current selections.
         */
        private static EmployeeFormDialogResult showDialog(final UIContext context, @NotNull final Data name, final Symbol symbol) {
            final EmployeeFormDialogContent content = new EmployeeFormDialogContent(context, name, symbol);
            final XDialog dialog = AbstractNewElementDialogContent.createBuilder(context, content).create();
            dialog.show();
            return new EmployeeFormDialogResult(dialog.isCanceled(), content.getNewElementName(), content);
        }

        @SuppressWarnings("unchecked")
        private EmployeeFormDialogContent(final UIContext context, @NotNull final Data name, final Symbol symbol) {
            super(context, name, symbol, null, () -> null);

            // The user field is initialized, activated and then cleared, so the dialog opens with
            // no employee selected.
            this.userField.initSelectionField(UserSelectionFieldConfig.USER, null);
            this.userField.activate();
            this.userField.setSelectedItem(null);

            // The form list is copied into a new list before sorting, then sorted by display name
            // with DisplayDataFormatContextManager.compare; the position list below uses the same
            // comparator.
            final ListDataModel<IdentifiableView> predecessorListModel = DataModelAccess.get(EmployeeFormDataModelGenerator.class);
            final List<IdentifiableView> predecessorList = new ArrayList<>(predecessorListModel.getList());
            final Comparator<IdentifiableView> comparator = (view1, view2) -> DisplayDataFormatContextManager.compare(view1.getNameData(), view2.getNameData());
            predecessorList.sort(comparator);
            this.predecessorField = new ListSelectionField(predecessorList);
            // A predecessor may stay empty, so null is allowed and is also the initial selection.
            this.predecessorField.setNullAllowed(true);
            this.predecessorField.getOriginalModel().setSelectedItem(null);

            final ListDataModel<IdentifiableView> positionListModel = DataModelAccess.get(EmployeePositionDataModelGenerator.class);
            final List<IdentifiableView> positionList = new ArrayList<>(positionListModel.getList());
            positionList.sort(comparator);
            this.positionField = new ListSelectionField(positionList);
            // The position field does not allow null, but it starts with no selection; onCommit
            // catches the case where none is ever chosen.
            this.positionField.setNullAllowed(false);
            this.positionField.getOriginalModel().setSelectedItem(null);

            addFormRows();
        }

        @Override
        protected void onCommit(final Runnable commitCommand) {
            // Commits only when both an employee and a position are selected. Otherwise it shows
            // an error asking for a complete configuration and keeps the dialog open.
            if (this.userField.getSelectedItem() != null && this.positionField.getSelectedItem() != null) {
                super.onCommit(commitCommand);
            } else {
                LNOptionPane.showErrorMessage(getMainPanel().getXWindow(),
                        UIText.DE("Bitte führen Sie eine vollständige Konfiguration durch!"));
            }
        }

        private IdentifiableView getSelectedUser() {
            return this.userField.getSelection();
        }

        private IdentifiableView getSelectedPosition() {
            return (IdentifiableView) this.positionField.getSelectedItem();
        }

        private IdentifiableView getSelectedPredecessor() {
            return (IdentifiableView) this.predecessorField.getSelectedItem();
        }

        /**
         * The dialog shows the employee first, then the position labelled Bewertungsprofil, then
         * the optional predecessor form.
         */
        private void addFormRows() {
            this.addLabelWithComponentRow(UIText.DE("Mitarbeiter:"), this.userField, FormAlignment.HORIZONTAL_FILL, false);
            this.addComponentToCurrentRow(LNLabel.createCaption(UIText.DE("Bewertungsprofil:")), FormAlignment.LABEL_WEST, false);
            this.addComponentToCurrentRow(this.positionField, FormAlignment.HORIZONTAL_FILL, true);
            this.addLabelWithComponentRow(UIText.DE("Vorgängerformular:"), this.predecessorField, FormAlignment.HORIZONTAL_FILL, true);
        }
    }
}
