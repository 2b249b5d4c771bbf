/*
 * Collects one or more names for new business units or business unit groups in an OK/Cancel
 * dialog. showDialog runs the constructor, which copies the names and builds the whole form at
 * once. It then shows the dialog with a commit hook that rejects an empty list, and returns a
 * ResultMap holding the cancel flag and the names under "inputNames". The editor works on a
 * private copy, so the caller's list is never changed. Every edit to the list repacks the dialog
 * right away.
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.accountingarea;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NewBusinessUnitsAndBusinessUnitGroupsDialogCreator implements HelpIDHolder {

    private final FormPanel form = new FormPanel(true);
    private final UIContext context;
    /**
     * Private copy given to the list editor model; edits in the dialog change this list.
     */
    private final List<String> names;
    private final Data elementType;
    private final ListEditor nameEditor = new ListEditor();

    public static ResultMap<String> showDialog(UIContext context, @Nullable List<String> names,
            @NotNull Data elementType) {
        final NewBusinessUnitsAndBusinessUnitGroupsDialogCreator creator;
        creator = new NewBusinessUnitsAndBusinessUnitGroupsDialogCreator(context, names, elementType);
        final XOKCancelDialog dialog;
        dialog = DialogBuilder.forOKCancel(context)
                .owner(context.getUiContainer().getXWindow())
                .title(UIText.DE("Element anlegen"))
                .content(creator.form)
                .onCommit(creator::commitIfValid)
                .create();
        dialog.show();

        final ResultMap<String> result = new ResultMap<>(dialog.isCanceled());
        // Stores a read-only view of the edited copy, including when the dialog was cancelled.
        result.set("inputNames", creator.getNames());
        return result;
    }

    private NewBusinessUnitsAndBusinessUnitGroupsDialogCreator(UIContext context, @Nullable List<String> names,
            @NotNull Data elementType) {
        this.context = context;
        // A null argument becomes an empty list; otherwise the entries are copied so the caller's
        // list stays unchanged.
        this.names = names == null ? new ArrayList<>() : new ArrayList<>(names);
        this.elementType = elementType;

        final LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        format.setCellEditor(new StringField());
        final SimpleListEditorModel<String> model;
        model = new SimpleListEditorModel<String>(this.names, UIText.DE("Name"), format, LNTableCellType.STRING_CELL_TYPE) {
            @Override
            public boolean isMasterColumnValueInsertable(Object testValue) {
                // Adds a rule that rejects blank and whitespace-only names, while still requiring
                // the base model's own check to pass.
                return (StringUtil.trimToNull((String) testValue) != null) && super.isMasterColumnValueInsertable(testValue);
            }
        };
        nameEditor.setModel(model);
        nameEditor.setMinimumSize(new Dimension(300, 0));
        // Unlike the accounting-area dialog, this repacks on every edit without merging several
        // edits into one.
        nameEditor.addListViewModelEditorListener(this::packDialog);

        buildForm();
    }


    @Nullable
    @Override
    public HelpID getHelpID() {
        // Both element types share the same help page; any other type gets no help ID.
        if (elementType.equals(AccountingAreaElementMetaData.BUSINESS_UNIT.getLabelName())) {
            return HelpID.create("BusinessUnitDPSection");
        } else if (elementType.equals(AccountingAreaElementMetaData.BUSINESS_UNIT_GROUP.getLabelName())) {
            return HelpID.create("BusinessUnitDPSection");
        } else {
            return null;
        }
    }

    private void buildForm() {
        final LNLabel label = new LNLabel(elementType);
        label.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        final LNLabel helpLabel = LNLabel.createCaption(UIText.DE("Geben Sie mehrere Zeilen an, wenn Sie mehrere Elemente anlegen wollen."));

        // Fixed rows: type with help button on row 0, name editor on row 1, and the hint for
        // multiple lines on row 2.
        form.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormLayout.LABEL_WEST);
        form.add(1, 0, label);
        HelpManager.addNewElementHelpButton(this, context, form.getFormLayout(), form, 2, 0);
        form.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormLayout.LABEL_WEST);
        form.add(1, 1, 2, 1, nameEditor, FormPanel.HORIZONTAL_FILL);
        form.add(1, 2, 2, 1, helpLabel);
        // Removes the gap above the hint so it sits directly under the name editor.
        form.setVerticalGapBefore(helpLabel, FormGap.NO_GAP);
    }

    private void commitIfValid(Runnable then) {
        // The continuation runs only when at least one name is entered; otherwise an error shows
        // and the dialog stays open.
        if (getNames().isEmpty()) {
            LNOptionPane.showErrorMessage(form,
                    UIText.DE("Element anlegen"),
                    UIText.DE("Bitte geben Sie einen Namen ein!"));
        } else {
            then.run();
        }
    }

    private List<String> getNames() {
        return Collections.unmodifiableList(names);
    }

    private void packDialog() {
        // Pack the dialog.
        XWindow dialog = LNSwingUtilities.getXDialogAncestorOrNull(form);
        // Does nothing when the form has no dialog ancestor, since the null case ends in an empty
        // Optional.
        Optional.ofNullable(dialog).ifPresent(XWindow::pack);
    }
}
