/*
 * Opens a dialog that creates a new employee form under the node the action was started on, and on
 * commit passes every choice to the server in a single `createEmployeeForm` call. The dialog
 * records the parent's object ID when it opens. Its fields start empty, and commit checks them
 * before any server access: the name first, then the four required selections, then that employee
 * and consultant differ. The dialog closes only when the server call returns without error; on any
 * failed check or server error it stays open with the input kept.
 */
package com.calnolio.adam.client.sections.employee;

import com.calnolio.adam.shared.communication.datamodel.EmployeeFormDataModelGenerator;
import com.calnolio.adam.shared.communication.datamodel.EmployeeFormEntryCategoryDataModelGenerator;
import com.calnolio.adam.shared.communication.datamodel.EmployeePositionDataModelGenerator;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNCheckBox;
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
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Creates an employee form below the selected folder: the talk type, the employee with his rating
 * profile and form category, optionally the consultant (a second person in the talk) and an
 * additional form, and whether the form is added to the employee.
 */
public class CreateEmployeeFormUserAction extends AbstractCreateNodeUserAction {

    /**
     * The context and creation config go unchanged to the base action, which supplies the name,
     * symbol and parent node used in `doExecute`.
     */
    public CreateEmployeeFormUserAction(final UIContext context, final NodeCreationConfig creationConfig) {
        super(context, creationConfig);
    }

    @Override
    protected void doExecute(ActionEvent e) {
        // Only the parent's object ID is handed over, read at the moment the action runs, so the
        // dialog keeps no reference to the action or its node.
        EmployeeFormDialogContent.show(getUIContext(), getName(), getSymbol(), getParentNode().getObjectID());
    }

    private static final class EmployeeFormDialogContent extends AbstractNewElementDialogContent {

        /**
         * Orders list entries by their display names, compared through the current display format
         * context rather than by raw string.
         */
        private static final Comparator<IdentifiableView> BY_NAME =
                (a, b) -> DisplayDataFormatContextManager.compare(a.getNameData(), b.getNameData());

        /**
         * Object ID of the node the new form is created under; it is sent to the server as the
         * parent.
         */
        private final long parentID;
        private final ListSelectionField talkTypeField = new ListSelectionField(TalkType.values());
        private final UserSelectionField employeeField = new UserSelectionField();
        private final UserSelectionField consultantField = new UserSelectionField();
        /**
         * These three lists are read from their data models and sorted when the dialog is built,
         * so entries added later do not appear until a new dialog is opened.
         */
        private final ListSelectionField positionField = new ListSelectionField(sortedList(EmployeePositionDataModelGenerator.class));
        private final ListSelectionField categoryField = new ListSelectionField(sortedList(EmployeeFormEntryCategoryDataModelGenerator.class));
        private final ListSelectionField additionalFormField = new ListSelectionField(sortedList(EmployeeFormDataModelGenerator.class));
        private final LNCheckBox addedToEmployeeCheckBox = new LNCheckBox();

        /**
         * The content is built before the dialog because the builder needs it; `show` then
         * displays the finished dialog.
         */
        private static void show(UIContext context, @NotNull Data name, Symbol symbol, long parentID) {
            EmployeeFormDialogContent content = new EmployeeFormDialogContent(context, name, symbol, parentID);
            createBuilder(context, content).create().show();
        }

        @SuppressWarnings("unchecked")
        private static List<IdentifiableView> sortedList(Class<?> generator) {
            // The raw class cast lets any generator class be passed in; the caller must pass a
            // generator whose model holds `IdentifiableView` entries, or a `ClassCastException`
            // follows when the entries are used.
            ListDataModel<IdentifiableView> model = (ListDataModel<IdentifiableView>) DataModelAccess.get((Class) generator);
            // Sorting a copy leaves the order of the data model's own list untouched.
            List<IdentifiableView> list = new ArrayList<>(model.getList());
            list.sort(BY_NAME);
            return list;
        }

        private EmployeeFormDialogContent(UIContext context, @NotNull Data name, Symbol symbol, long parentID) {
            super(context, name, symbol, null, () -> null);
            this.parentID = parentID;

            // `USER` is used here and `USER_OR_NULL` for the consultant, which makes the employee
            // a required choice.
            employeeField.initSelectionField(UserSelectionFieldConfig.USER, null);
            employeeField.activate();
            employeeField.setSelectedItem(null);
            // the consultant may stay empty
            consultantField.initSelectionField(UserSelectionFieldConfig.USER_OR_NULL, null);
            consultantField.activate();
            consultantField.setSelectedItem(null);

            // nothing is preselected, so the user has to choose; onCommit checks the required ones
            for (ListSelectionField field : new ListSelectionField[] {talkTypeField, positionField, categoryField, additionalFormField}) {
                // Of the four lists, only the additional form may stay empty; the other three are
                // checked in `onCommit`.
                field.setNullAllowed(field == additionalFormField);
                // The selection is cleared on the original model, so the dialog opens with no
                // entry chosen.
                field.getOriginalModel().setSelectedItem(null);
            }

            // The rows appear in the dialog in the order of these calls.
            addLabelWithComponentRow(UIText.DE("Gesprächsart:"), talkTypeField, FormAlignment.HORIZONTAL_FILL, true);
            addLabelWithComponentRow(UIText.DE("Mitarbeiter:"), employeeField, FormAlignment.HORIZONTAL_FILL, true);
            addLabelWithComponentRow(UIText.DE("Bewertungsprofil:"), positionField, FormAlignment.HORIZONTAL_FILL, true);
            addLabelWithComponentRow(UIText.DE("Formularkategorie:"), categoryField, FormAlignment.HORIZONTAL_FILL, true);
            addLabelWithComponentRow(UIText.DE("Berater:"), consultantField, FormAlignment.HORIZONTAL_FILL, true);
            addLabelWithComponentRow(UIText.DE("Zusätzliches Formular:"), additionalFormField, FormAlignment.HORIZONTAL_FILL, true);
            addLabelWithComponentRow(UIText.DE("Dem Mitarbeiter zuordnen:"), addedToEmployeeCheckBox, FormAlignment.WEST, true);
        }

        @Override
        protected void onCommit(Runnable close) {
            // An invalid name ends the commit and leaves the dialog open.
            if (!validName()) {
                return;
            }
            // The consultant and the additional form are optional and are not checked here.
            if (talkTypeField.getSelectedItem() == null || employeeField.getSelectedItem() == null
                    || positionField.getSelectedItem() == null || categoryField.getSelectedItem() == null) {
                LNOptionPane.showErrorMessage(getMainPanel().getXWindow(), UIText.DE("Bitte führen Sie eine vollständige Konfiguration durch!"));
                return;
            }
            IdentifiableView employee = employeeField.getSelection();
            // `getSelection` is only called when an item is selected; with no selection the
            // consultant stays null and is sent as null.
            IdentifiableView consultant = consultantField.getSelectedItem() != null ? consultantField.getSelection() : null;
            // Blocks a talk in which the same person is both employee and consultant; with no
            // consultant the check is skipped.
            if (consultant != null && Util.equals(consultant, employee)) {
                LNOptionPane.showErrorMessage(getMainPanel().getXWindow(), UIText.DE("Mitarbeiter und Berater müssen verschiedene Personen sein!"));
                return;
            }
            // May be null, because the field allows an empty choice; null is passed on as a null
            // ID.
            IdentifiableView additionalForm = (IdentifiableView) additionalFormField.getSelectedItem();
            try {
                // Each selection is reduced to its object ID before sending, optional ones to
                // null; the eighth argument is always sent as null.
                ServletAccess.get(AdamMiscServlet.class).createEmployeeForm(getNewElementName(), (TalkType) talkTypeField.getSelectedItem(),
                        parentID, ((IdentifiableView) categoryField.getSelectedItem()).getObjectID(),
                        ((IdentifiableView) positionField.getSelectedItem()).getObjectID(), employee.getObjectID(),
                        consultant != null ? consultant.getObjectID() : null, null,
                        additionalForm != null ? additionalForm.getObjectID() : null, addedToEmployeeCheckBox.isSelected());
            } catch (ServerAccessException ex) {
                // the dialog stays open, so the input can be corrected
                ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
                return;
            }
            // Reached only when the server call did not throw, so the dialog closes only after the
            // form was created.
            close.run();
        }
    }
}
