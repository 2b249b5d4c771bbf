package com.calnolio.adam.client.sections.feature;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;

import java.awt.event.ActionEvent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_util.StringUtil;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creation action that asks for a category and a title in a dialog and then creates a new element
 * below the parent node of the creation config.
 * 
 * Usage: Extend this action, providing the selectable element types and implement
 * {@link #createElement(IdentifiableView, Object, String)}.
 *
 */
abstract class CreateElementAction2<T> extends AbstractCreateNodeUserAction {

    /**
     * Parent node taken from the config once, at construction; every created element goes below
     * it.
     */
    private final IdentifiableView view;
    private final T[] items;
    private final String initialTitle;
    private final T initialItem;

    /**
     * @param config must contain a parent(!) node.
     * @param items the node element types to select from
     */
    CreateElementAction2(UIContext uiContext, NodeCreationConfig config, T[] items) {
        this(uiContext, config, items, null, null);
    }

    /**
     * @param config must contain a parent(!) node.
     * @param items the node element types to select from
     * @param initialTitle title preset in the dialog, may be null
     * @param initialItem element type preselected in the dialog, may be null
     */
    CreateElementAction2(UIContext uiContext, NodeCreationConfig config, T[] items, String initialTitle, T initialItem) {
        super(uiContext, config);
        this.view = config.getParentNode();
        this.items = items;
        this.initialTitle = initialTitle;
        this.initialItem = initialItem;
    }

    @Override
    protected void doExecute(ActionEvent evt) {
        // Show the dialog - it handles its own validation
        CreateDialogResult result =
                CreateElementDialog
                        .showDialog(getUIContext(), items, initialTitle, initialItem,
                                ln.base_data.text.Name.safeValueOf(ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(getCreateName())));

        // On cancel nothing is created.
        if (!result.wasDialogCanceled()) {
            // Create node
            createElement(view, (T) result.getItem(), result.getTitleText());
        }
    }

    /**
     * Creates the new element below the given parent node.
     * 
     * @param view the parent node
     * @param elementType the selected element type
     * @param title the entered title
     */
    protected abstract void createElement(IdentifiableView view, T elementType, String title);

    // ==================================================================================================================

    private static final class CreateElementDialog<T> {

        /**
         * Static method for showing the dialog
         * 
         * @return whether the dialog was canceled, the selected element type and the entered title
         */
        static CreateDialogResult showDialog(UIContext owner, Object[] items, String presetTitle,
                Object presetItem, NameData categoryName) {

            // The helper object holds the form state; the dialog only wires its panel, title and
            // commit/cancel callbacks.
            CreateElementDialog elementDialog =
                    new CreateElementDialog(owner, items, presetTitle, presetItem, categoryName);

            XOKCancelDialog dialog = DialogBuilder.forOKCancel(owner).owner(owner)
                    .title(elementDialog.dialogTitle).content(elementDialog.contentPanel)
                    .onCommit(elementDialog::onCommit).onCancel(elementDialog::onCancel).create();

            // Item and title are read only after show() returns. After a cancel, onCancel has
            // already cleared the title, so a canceled result carries a null title.
            dialog.show();

            return new CreateDialogResult(dialog.isCanceled(), elementDialog.getSelectedItem(),
                    elementDialog.getTitleText());
        }

        // ------------ object ---------------------------------------------------------------------------------

        final UIContext uiContext;

        T[] items;
        String presetTitle;
        T presetItem;

        @NotNull
        Data dialogTitle;
        LNPanel contentPanel = new LNPanel();

        ListSelectionField categoryField;

        StringField titleField = new StringField();

        /**
         * @param items the possible types of the element which can be created
         */
        CreateElementDialog(UIContext uiContext, T[] items, String presetTitle, T presetItem,
                NameData categoryName) {
            this.uiContext = uiContext;
            this.items = items;
            this.presetTitle = presetTitle;
            this.presetItem = presetItem;

            buildForm(categoryName);
            // The dialog title is fixed and does not depend on categoryName, which only fills the
            // "Typ:" row.
            dialogTitle = UIText.DE("Elemente anlegen");
        }

        void buildForm(NameData categoryName) {
            FormPanel formPanel = new FormPanel(true);
            FormLayout layout = FormLayout.createDefault(formPanel);

            // Read-only bold label showing the name of what is being created.
            LNLabel view = LNLabel.createText(categoryName);
            view.setFont(LookAndFeel.FONT_STANDARD_BOLD);

            int row = 0;
            layout.add(0, row, LNLabel.createCaption(UIText.DE("Typ:")),
                    FormAlignment.LABEL_WEST);
            layout.add(1, row, view, FormAlignment.WEST);
            row++;

            // The model is subclassed so that a category change can also update the title before
            // the selection is stored.
            categoryField = new ListSelectionField(new DefaultLNComboBoxModel(items) {

                @Override
                public void setSelectedItem(@Nullable Object selectedObject) {
                    // take over the category name as title unless the user entered an own title
                    if (selectedObject != null && (getTitleText() == null
                            || getTitleText().equals(getSelectedItem().toString()))) {
                        setTitleText(selectedObject.toString());
                    }

                    super.setSelectedItem(selectedObject);
                }
            });
            // The preset item goes through the overridden setSelectedItem, so it also fills the
            // title with its name.
            if (presetItem != null) {
                categoryField.getModel().setSelectedItem(presetItem);
            }
            // The preset title is applied after the preset item so that it wins over the title
            // taken from the category.
            if (presetTitle != null) {
                setTitleText(presetTitle);
            }
            layout.add(0, row, LNLabel.createCaption(UIText.DE("Kategorie:")),
                    FormAlignment.LABEL_WEST);
            layout.add(1, row, categoryField, FormAlignment.WEST);
            row++;

            layout.add(0, row, LNLabel.createCaption(UIText.DE("Titel:")),
                    FormAlignment.LABEL_WEST);
            layout.add(1, row, titleField, FormAlignment.HORIZONTAL_FILL);

            // layout the form panel into the content panel
            FormLayout contentLayout = FormLayout.createEmbeddedDefault(contentPanel);
            contentLayout.add(0, 0, formPanel, FormAlignment.BOTH_FILL);
            contentLayout.addRowToFillIfSpaceAvailable(0);
            contentLayout.addColumnToFillIfSpaceAvailable(0);
        }

        /**
         * @return the currently selected element type to be created
         */
        T getSelectedItem() {
            return (T) categoryField.getSelectedItem();
        }

        /**
         * @return the title of the element to be created
         */
        String getTitleText() {
            // onCommit treats a null result here as "no title entered".
            return StringUtil.trimToNull(titleField.getStringValue());
        }

        void setTitleText(String text) {
            titleField.setStringValue(text);
        }

        /**
         * The title is checked before the category, so only one error shows at a time. On any
         * error closeAction is not run and the dialog stays open.
         */
        public void onCommit(Runnable closeAction) {
            if (getTitleText() == null) {
                LNOptionPane.showErrorMessage(uiContext.getUiContainer(), dialogTitle,
                        UIText.DE("Bitte geben Sie einen Titel ein!"));
            } else if (getSelectedItem() == null) {
                LNOptionPane.showErrorMessage(uiContext.getUiContainer(), dialogTitle,
                        UIText.DE("Bitte wählen Sie eine Kategorie!"));
            } else { // ok - close dialog
                closeAction.run();
            }
        }

        public void onCancel(Runnable closeAction) {
            // The title is cleared so that the result built after show() carries no title for a
            // canceled dialog.
            setTitleText(null);
            closeAction.run();
        }
    }

    /**
     * The item is kept as Object; doExecute casts it back to the action's element type.
     */
    static class CreateDialogResult extends DialogResult {

        Object item;
        String title;

        /**
         * @param canceled whether the dialog was canceled
         */
        CreateDialogResult(boolean canceled, Object item, String title) {
            super(canceled);
            this.item = item;
            this.title = title;
        }

        Object getItem() {
            return item;
        }

        String getTitleText() {
            return title;
        }
    }
}
