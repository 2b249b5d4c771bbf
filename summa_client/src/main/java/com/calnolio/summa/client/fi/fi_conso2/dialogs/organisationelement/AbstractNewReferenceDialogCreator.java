/*
 * Base for OK/Cancel dialogs in which the user lists one or more elements to reference, returning
 * their object IDs. The constructor lays out a form with a type label, a help button and a
 * ListEditor; rows are edited by the subclass's selection field and kept in the shared elements
 * list. runDialog wraps the form in a dialog whose commit goes ahead only when that list is not
 * empty, and after show returns it maps the elements to object IDs. Subclasses supply the
 * selection field, the type label and the empty-selection message.
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.organisationelement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.GenericResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Base class for the dialog used to create multiple new <em>Reference</em> entities in a list editor. */
public abstract class AbstractNewReferenceDialogCreator<T extends IdentifiableView> implements HelpIDHolder {
    private final UIContext context;
    private final ListEditor editor = new ListEditor();
    /**
     * Backing list of the editor model; rows added in the editor land here, and collectObjectIDs
     * reads it in row order.
     */
    private final List<T> elements = new ArrayList<>();
    private final FormPanel form = new FormPanel(true);
    /**
     * Non-null only while a delayed model-changed event is queued on the event thread.
     */
    private Runnable pendingRefresh;

    /**
     * Package-private entry point for subclasses' showDialog methods; the IDs are collected even
     * when the dialog was cancelled, so callers must check the flag.
     */
    static @NotNull <T extends IdentifiableView> GenericResult<List<Long>> runDialog(@NotNull AbstractNewReferenceDialogCreator<T> creator) {
        XOKCancelDialog dialog = DialogBuilder.forOKCancel(creator.context)
            .owner(creator.context)
            .content(creator.form)
            .title(UIText.DE("Element anlegen"))
            .onCommit(creator::commitIfNotEmpty)
            .create();
        dialog.setDefaultButton(dialog.getOkButton());
        dialog.pack();
        // getXDialogAncestor(form) can find a dialog here only because create() has already placed
        // the form in it.
        dialog.setLocationRelativeTo(LNSwingUtilities.getXDialogAncestor(creator.form).getOwner());
        dialog.show();
        return new GenericResult<>(dialog.isCanceled(), creator.collectObjectIDs());
    }

    AbstractNewReferenceDialogCreator(
        @NotNull UIContext uiContext,
        @NotNull Data typeData,
        @NotNull SelectionField referenceSelectionField
    ) {
        this.context = uiContext;
        initLayout(typeData, referenceSelectionField);
    }

    @Override
    public @Nullable HelpID getHelpID() {
        // Every subclass shares this help ID unless it overrides the method.
        return HelpID.create("NewProfitCenterReferenceDialog");
    }

    protected abstract @NotNull UIText getEmptySelectionMessage();

    private @NotNull List<Long> collectObjectIDs() {
        return elements.stream().map(IdentifiableView::getObjectID).collect(Collectors.toList());
    }

    private void initLayout(@NotNull Data typeData, @NotNull SelectionField referenceSelectionField) {
        LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        cellFormat.setCellEditor(referenceSelectionField);
        editor.setModel(new SimpleListEditorModel<T>(elements, UIText.DE("Element"), cellFormat, LNTableCellType.createUnique()) {
            @Override
            public void insertRow(int index, Object value) {
                // The value is cast unchecked to T; it is expected to come from the selection
                // field.
                super.getList().add(index, (T) value);
                // The first insert queues one runnable; further inserts before it runs see
                // pendingRefresh set and only add rows. Three pasted rows thus give a single
                // fireModelChanged, and clearing the field inside the runnable lets the next batch
                // queue again.
                if (pendingRefresh == null) {
                    // fire model-changed only once, delayed, for several inserts in a row
                    pendingRefresh = () -> {
                        fireModelChanged();
                        pendingRefresh = null;
                    };
                    SwingUtilities.invokeLater(pendingRefresh);
                }
            }
        });
        // Repacks the dialog after list edits so it grows with its rows; ofNullable covers the
        // case where the form is not yet inside a dialog.
        editor.addListViewModelEditorListener(() ->
            Optional.ofNullable(LNSwingUtilities.getXDialogAncestorOrNull(form)).ifPresent(XWindow::pack)
        );

        // Rows: 0 holds the type caption, its value and the help button; 1 the editor; 2 the hint,
        // spanning columns 1 and 2.
        int rowIndex = 0;
        LNLabel typeValueLabel = LNLabel.createEmptyText();
        LNLabel sectionCommentLabel = LNLabel.createCaption(UIText.DE("Geben Sie mehrere Zeilen an, wenn Sie mehrere Elemente anlegen wollen."));
        form.add(0, rowIndex, LNLabel.createCaption(UIText.DE("Typ:")),FormPanel.LABEL_WEST);
        form.add(1, rowIndex, typeValueLabel);
        // The post-increment puts the help button in column 2 of row 0 and moves on to row 1.
        HelpManager.addNewElementHelpButton(this, context, form.getFormLayout(), form, 2, rowIndex++);
        form.add(0, rowIndex, LNLabel.createCaption(UIText.DE("Bezug auf:")),FormPanel.LABEL_WEST);
        form.add(1, rowIndex++, 2, 1, editor);
        form.add(1, rowIndex, 2, 1, sectionCommentLabel);
        // No gap, so the hint sits directly under the editor.
        form.setVerticalGapBefore(sectionCommentLabel, FormGap.NO_GAP);

        typeValueLabel.setText(typeData);
        typeValueLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
    }

    /**
     * With an empty list an error is shown using the dialog's title and the subclass message, and
     * onCommit is not run, so the dialog stays open.
     */
    private void commitIfNotEmpty(Runnable onCommit) {
        if (elements.isEmpty()) {
            XDialog ancestor = LNSwingUtilities.getXDialogAncestor(form);
            LNOptionPane.showErrorMessage(ancestor, ancestor.getTitleData(), getEmptySelectionMessage());
        } else {
            onCommit.run();
        }
    }
}
