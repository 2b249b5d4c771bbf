/*
 * Base for an OK/Cancel dialog in which the user enters several elements of one type, one per row
 * of a list editor. The editor's model is built on the same list that getInputList exposes
 * read-only, so after commit that view holds what the user edited. Subclasses supply the validity
 * test, the cell editor and the label text. The show hook builds the model and lays out the form
 * before continuing, and the commit hook refuses an empty list.
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.base;

import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.OKCancelDialogBuilder;

import org.jetbrains.annotations.NotNull;

public abstract class NewMultipleElementDialogCreator<T> implements HelpIDHolder {

    private static final Data dialogTitle = (Data) UIText.DE("Element anlegen");

    private final FormPanel formPanel = new FormPanel(true);
    private final UIContext uiContext;
    private final ListEditor listEditor = new ListEditor();

    private final List<T> elements = new ArrayList<>();
    /**
     * A read-only view over elements that reflects every later change, including those made
     * through the editor model.
     */
    private final List<T> elementsView = Collections.unmodifiableList(elements);
    private final UIName elementTypeName;
    /**
     * Per-instance format; configureListEditor sets the subclass's cell editor on it each time the
     * dialog is shown.
     */
    private final LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

    protected NewMultipleElementDialogCreator(UIContext context, @NotNull UIName elementTypeName) {
        this.uiContext = context;
        this.elementTypeName = elementTypeName;
        this.listEditor.setMinimumSize(new Dimension(300, 0));
        // Repacks the dialog holding the form, if there is one yet, so its size follows rows being
        // added or removed.
        this.listEditor.addListViewModelEditorListener(() -> {
            Optional.ofNullable(LNSwingUtilities.getXDialogAncestorOrNull(formPanel))
                .ifPresent(XWindow::pack);
        });
    }

    @NotNull
    protected Data getListEditorColumnLabel() {
        return (Data) UIText.DE("Name");
    }

    protected abstract boolean isValueValid(Object value);

    protected abstract LNCellEditor createCellEditor();

    public List<T> getInputList() {
        return elementsView;
    }

    /**
     * Replaces the contents in place, not the list object, so the read-only view and a model built
     * on elements keep using the same list.
     */
    public final void setInputList(List<T> inputList) {
        elements.clear();
        elements.addAll(inputList);
    }

    /**
     * Returns the configured builder without creating the dialog; callers finish and show it.
     */
    protected OKCancelDialogBuilder getBuilder(UIContext uiContext) {
        return OKCancelDialogBuilder.forOKCancel(uiContext)
            .owner(uiContext.getXWindow())
            .content(formPanel)
            .title(dialogTitle)
            .onShow(this::onDialogShow)
            .onCommit(this::onDialogCommit);
    }

    protected LNCellFormat getCellFormat() {
        return cellFormat;
    }

    protected FormPanel getFormPanel() {
        return formPanel;
    }

    protected UIContext getUiContext() {
        return uiContext;
    }

    @NotNull
    protected abstract Data getListEditorLabelText();

    /**
     * Called last in layoutComponents with the first free row, 3, so a subclass can add rows below
     * the info caption.
     */
    protected void addAdditionalUIComponent(int rowId) {
        //NOP
    }

    protected ListEditorModel createListEditorModel(List<T> elements) {
        return new MultipleElementListEditorModel(elements, getListEditorColumnLabel(), cellFormat, LNTableCellType.createUnique());
    }

    /**
     * Model and layout are set up before the continuation runs, so they exist when the dialog
     * appears.
     */
    private void onDialogShow(Runnable continuation) {
        configureListEditor();
        layoutComponents();
        continuation.run();
    }

    private void onDialogCommit(Runnable continuation) {
        // With no rows an error is shown and the continuation never runs, so the dialog stays
        // open.
        if (getInputList().isEmpty()) {
            LNOptionPane.showErrorMessage(formPanel, dialogTitle,
                (Data) UIText.DE("Bitte legen Sie mindestens ein Element fest!"));
        } else {
            continuation.run();
        }
    }

    /**
     * Row 0 holds the type caption, the bold type name and a help button in column 2. Row 1 holds
     * the list label and the editor spanning two columns. Row 2 holds the info caption with no gap
     * above it.
     */
    private void layoutComponents() {
        int rowId = 0;

        formPanel.add(0, rowId, LNLabel.createCaption((Data) UIText.DE("Typ:")), FormPanel.LABEL_WEST);
        LNLabel lblInputValues = LNLabel.createEmptyText();
        lblInputValues.setText((Data) elementTypeName);
        formPanel.add(1, rowId++, lblInputValues);
        // rowId was already incremented, so rowId - 1 puts the help button on row 0.
        HelpManager.addNewElementHelpButton(this, uiContext, formPanel.getFormLayout(), formPanel, 2, rowId - 1);
        lblInputValues.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        LNLabel lblInputValuesInfo = LNLabel.createCaption(
            (Data) UIText.DE("Geben Sie mehrere Zeilen an, wenn Sie mehrere Elemente anlegen wollen."));

        formPanel.add(0, rowId, LNLabel.createCaption(getListEditorLabelText()), FormPanel.LABEL_WEST);
        formPanel.add(1, rowId++, 2, 1, listEditor, FormPanel.HORIZONTAL_FILL);
        formPanel.add(1, rowId++, 2, 1, lblInputValuesInfo);
        formPanel.setVerticalGapBefore(lblInputValuesInfo, FormGap.NO_GAP);

        formPanel.setRowToCrunchIfNecessary(listEditor, 300);

        addAdditionalUIComponent(rowId);
    }

    private void configureListEditor() {
        cellFormat.setCellEditor(createCellEditor());
        this.listEditor.setModel(createListEditorModel(elements));
    }

    protected class MultipleElementListEditorModel extends SimpleListEditorModel<T> {
        protected MultipleElementListEditorModel(List<T> elements, @NotNull Data columnLabel, LNCellFormat format, LNTableCellType cellType) {
            super(elements, columnLabel, format, cellType);
        }

        /**
         * A value is insertable only when both the subclass's isValueValid and the base model
         * accept it; the subclass test runs first.
         */
        @Override
        public boolean isMasterColumnValueInsertable(Object value) {
            return isValueValid(value) && super.isMasterColumnValueInsertable(value);
        }
    }

}
