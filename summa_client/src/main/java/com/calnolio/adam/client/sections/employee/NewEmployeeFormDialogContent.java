/*
 * Dialog content for creating employee rating forms: the user enters a name, picks a rating form
 * from a sorted combo box and adds employees in a list editor. showDialog builds the content,
 * shows the dialog and packs the name, chosen form, employee list and cancel flag into a
 * NewEmployeeFormDialogResult. onCommit holds the commit back until a form is chosen and at least
 * one employee is listed. The selectedEmployees list is the list editor's data and is also handed
 * out in the result.
 */
package com.calnolio.adam.client.sections.employee;

import com.calnolio.adam.shared.communication.datamodel.EmployeeFormDataModelGenerator;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementDialogContent;
import com.calnolio.sarah.client.user.UserSelectionField;
import com.calnolio.sarah.client.user.UserSelectionFieldConfig;
import com.calnolio.sarah.shared.datamodel.ListDataModel;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;

final class NewEmployeeFormDialogContent extends AbstractNewElementDialogContent {

    static NewEmployeeFormDialogResult showDialog(UIContext context, @NotNull Data type, Symbol symbol) {
        final NewEmployeeFormDialogContent d = new NewEmployeeFormDialogContent(context, type, symbol);
        final XDialog dialog = createBuilder(context, d).create();
        dialog.show();
        // The result is built even when the dialog was canceled, so callers must check the cancel
        // flag before they use the other values. The employee list in the result is this content's
        // own list object.
        return new NewEmployeeFormDialogResult(dialog.isCanceled(), d.getNewElementName(), d.getSelectedForm(), d.getSelectedEmployees());
    }

    /**
     * Passed to the list-editor model as its data list; onCommit and the dialog result both read
     * it.
     */
    private final List<UserTreeDataNode> selectedEmployees = new ArrayList<>();

    private final ListSelectionField formSelectionField;

    private final ListEditor employeeListEditor = new ListEditor();

    private NewEmployeeFormDialogContent(UIContext context, @NotNull Data type, Symbol symbol) {
        super(context, type, symbol, null, () -> null);

        //init combobox for selecting the rating form
        final ListDataModel formDataModel = (ListDataModel) DataModelAccess.get(EmployeeFormDataModelGenerator.class);
        // The data model's list is copied so that sorting here leaves the shared list's order
        // untouched.
        List<IdentifiableView> forms = new ArrayList<>(formDataModel.getList());
        // Forms are sorted by name with the UI locale's collator, so the order follows that
        // locale's rules rather than raw character codes.
        forms.sort((a, b) -> UILocaleManager.getTranslationService().getCollator().compare(a.getName(), b.getName()));
        formSelectionField = new ListSelectionField(forms);
        formSelectionField.setNullAllowed(false);
        // The combo box starts with no selection, so the user has to pick a form; onCommit rejects
        // a null selection.
        formSelectionField.getOriginalModel().setSelectedItem(null);

        //init cell editor for selecting the rating employees
        final LNCellFormat ed = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        final UserSelectionField ef = new UserSelectionField();
        // Each employee row is edited with a user selection field set up with
        // UserSelectionFieldConfig.USER.
        ef.initSelectionField(UserSelectionFieldConfig.USER, null);
        ed.setCellEditor(ef);
        // The model works on selectedEmployees, uses the label "Mitarbeiter" with the user field
        // as its cell editor, and turns off copy and paste.
        SimpleListEditorModel<UserTreeDataNode> editorModel = new SimpleListEditorModel<>(
                selectedEmployees,
                UIText.DE("Mitarbeiter"),
                ed,
                LNTableCellType.NO_COPY_PASTE_SUPPORTED
        );
        employeeListEditor.setModel(editorModel);

        buildForm();
    }

    @Override
    protected void onCommit(Runnable c) {
        // The checks run in order, form first and then the employee list. Only when both pass is c
        // handed to the superclass; otherwise an error message is shown and c is not passed on.
        if (formSelectionField.getSelectedItem() == null) {
            LNOptionPane.showErrorMessage(getMainPanel().getXWindow(), UIText.DE("Bitte wähle ein Formular für den zu bewertenden Mitarbeiter!"));
        } else if (getSelectedEmployees().isEmpty()) {
            LNOptionPane.showErrorMessage(getMainPanel().getXWindow(), UIText.DE("Bitte wähle mindestens einen Mitarbeiter!"));
        } else {
            super.onCommit(c);
        }
    }

    protected UIText getNameLabel() {
        return UIText.DE("Namensprefix:");
    }

    private IdentifiableView getSelectedForm() {
        // The cast relies on the combo box having been filled with IdentifiableView items; the
        // result is null while nothing is selected.
        return (IdentifiableView) formSelectionField.getSelectedItem();
    }

    private List<UserTreeDataNode> getSelectedEmployees() {
        return selectedEmployees;
    }

    private void buildForm() {
        addLabelWithComponentRow(
                UIText.DE("Formular zu bewertender Mitarbeiter:"),
                formSelectionField,
                FormAlignment.HORIZONTAL_FILL,
                true);
        addLabelWithComponentRow(
                UIText.DE("Mitarbeiter:"),
                employeeListEditor,
                FormAlignment.BOTH_FILL,
                true
        );
        // Whenever the list editor reports a change, the enclosing dialog is repacked so its size
        // follows the rows. If the panel has no dialog ancestor yet, the lookup gives null and
        // nothing happens.
        employeeListEditor.addListViewModelEditorListener(() -> {
            Optional.ofNullable(LNSwingUtilities.getXDialogAncestorOrNull(getMainPanel()))
                    .ifPresent(XWindow::pack);
        });
    }

    /**
     * Holds the dialog outcome; the fields are set once, but the employee list is the same object
     * the dialog content edits.
     */
    static final class NewEmployeeFormDialogResult extends DialogResult {
        private final Name name;
        private final IdentifiableView form;
        private final List<UserTreeDataNode> employees;

        private NewEmployeeFormDialogResult(boolean canceled, Name name, IdentifiableView form, List<UserTreeDataNode> employees) {
            super(canceled);
            this.name = name;
            this.form = form;
            this.employees = employees;
        }

        Name getName() {
            return name;
        }

        IdentifiableView getForm() {
            return form;
        }

        List<UserTreeDataNode> getEmployees() {
            return employees;
        }
    }
}
